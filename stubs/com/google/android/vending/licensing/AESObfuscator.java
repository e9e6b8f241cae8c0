// Stand-in for Google Play's licensing library (com.google.android.vending.licensing): AES over the
// stored values, with a key derived from the salt, package name and device id, written as Base64.
// In this stand-in the licence server always refuses.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((packageName + deviceId).getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, IV);
            // The key is put in front so a value only reads back under the name it was stored with.
            byte[] plain = (key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, IV);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            // A wrong key or unreadable value gives null here, while the library throws
            // ValidationException.
            return plain.startsWith(key) ? plain.substring(key.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
