package com.britelor.app.data.local

import android.content.Context
import java.security.MessageDigest

/**
 * Only the SHA-256 digest of the PIN is stored, never the PIN itself.
 */
class AppPinStore(context: Context) {
    private val prefs = context.getSharedPreferences("app_pin_store", Context.MODE_PRIVATE)
    private val defaultTimeoutMinutes = 5

    /**
     * A blank stored hash counts as no PIN.
     */
    fun hasPin(): Boolean = !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()

    fun verify(pin: String): Boolean {
        val stored = prefs.getString(KEY_PIN_HASH, null) ?: return false
        // Both sides are lowercase hex from sha256, so save and verify must keep the same
        // encoding.
        return stored == sha256(pin)
    }

    fun save(pin: String) {
        prefs.edit()
            .putString(KEY_PIN_HASH, sha256(pin))
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_PIN_HASH)
            .apply()
    }

    /** Minutos de inactividad antes de volver a pedir el PIN. Rango: 1-120. Por defecto: 5. */
    fun getLockTimeoutMinutes(): Int = prefs.getInt(KEY_LOCK_TIMEOUT_MINUTES, defaultTimeoutMinutes).coerceIn(1, 120)

    fun setLockTimeoutMinutes(minutes: Int) {
        // Out-of-range values are clamped before storage, e.g. 0 becomes 1 and 500 becomes 120.
        prefs.edit().putInt(KEY_LOCK_TIMEOUT_MINUTES, minutes.coerceIn(1, 120)).apply()
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros, so every digest is exactly 64 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_LOCK_TIMEOUT_MINUTES = "pin_lock_timeout_minutes"
    }
}
