package com.renratia.licensing

import android.content.Context

import com.google.android.vending.licensing.Obfuscator
import com.google.android.vending.licensing.Policy

/**
 * Keeps the licence server's last response, obfuscated, in its own preferences file; access is
 * allowed only when that response was LICENSED.
 */
class RenraTiaPolicy(context: Context, private val obfuscator: Obfuscator) : Policy {

    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    override fun processServerResponse(response: Int) {
        // Every response is stored, so a later NOT_LICENSED or RETRY replaces a LICENSED one and
        // denies access.
        prefs.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(response.toString(), KEY_LAST_RESPONSE)).apply()
    }

    override fun allowAccess(): Boolean {
        // Nothing stored yet, as before any server response, denies access.
        val stored = prefs.getString(KEY_LAST_RESPONSE, null) ?: return false
        return obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE) == Policy.LICENSED.toString()
    }

    companion object {
        private const val PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy"
        private const val KEY_LAST_RESPONSE = "lastResponse"
    }
}
