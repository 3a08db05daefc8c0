package com.britelor.app.data.local

import android.content.Context
import java.security.SecureRandom
import java.util.Base64

/**
 * Passphrase of the encrypted database: 32 random bytes made on first use and kept in private
 * SharedPreferences. Losing it makes britelor-enc.db unreadable.
 */
object DbKeyProvider {
    private const val PREFS_NAME = "britelor_db_key"
    private const val KEY_PASSPHRASE = "passphrase"
    private const val PASSPHRASE_BYTES = 32

    /** Returns the same bytes on every call after the first. */
    @Synchronized
    fun getPassphrase(context: Context): ByteArray {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_PASSPHRASE, null)?.let { return Base64.getDecoder().decode(it) }
        val passphrase = ByteArray(PASSPHRASE_BYTES).also { SecureRandom().nextBytes(it) }
        // commit, not apply: the database is opened with these bytes right after this returns.
        prefs.edit().putString(KEY_PASSPHRASE, Base64.getEncoder().encodeToString(passphrase)).commit()
        return passphrase
    }
}
