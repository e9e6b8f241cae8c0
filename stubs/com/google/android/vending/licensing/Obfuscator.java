// Stand-in for Google Play's licensing library (com.google.android.vending.licensing): how a policy
// hides the values it stores. In this stand-in the licence server always refuses.
package com.google.android.vending.licensing;

public interface Obfuscator {
    /** Hides original; key is the name it is stored under. */
    String obfuscate(String original, String key);

    /** Gives back the original, or null when obfuscated was not made by this obfuscator for key. */
    String unobfuscate(String obfuscated, String key);
}
