package com.britelor.app.data.local

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Only a salted PBKDF2 hash of the PIN is stored, never the PIN itself. A hash saved before
 * there was a salt is a plain SHA-256 digest; it still verifies and is replaced on that unlock.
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
        val salt = prefs.getString(KEY_PIN_SALT, null)
        // Both sides are lowercase hex, so save and verify must keep the same encoding.
        if (salt == null) return (stored == sha256(pin)).also { if (it) save(pin) }
        return stored == pbkdf2(pin, salt)
    }

    fun save(pin: String) {
        val salt = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        prefs.edit()
            .putString(KEY_PIN_SALT, salt)
            .putString(KEY_PIN_HASH, pbkdf2(pin, salt))
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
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
        return hex(bytes)
    }

    private fun pbkdf2(pin: String, salt: String): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(Charsets.UTF_8), PBKDF2_ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return hex(bytes)
    }

    // "%02x" keeps leading zeros, so a 32-byte hash is exactly 64 characters.
    private fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }

    companion object {
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val PBKDF2_ITERATIONS = 120_000
        private const val KEY_LOCK_TIMEOUT_MINUTES = "pin_lock_timeout_minutes"
    }
}
