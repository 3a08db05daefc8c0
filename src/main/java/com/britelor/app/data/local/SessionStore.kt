package com.britelor.app.data.local

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the signed-in session as Gson JSON in private SharedPreferences.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Null when nothing is stored, and also when the stored JSON can't be read or lacks a token,
     * so a damaged entry reads as signed out.
     */
    fun load(): StoredSession? {
        val json = prefs.getString(KEY_SESSION, null) ?: return null
        val session = runCatching { gson.fromJson(json, StoredSession::class.java) }.getOrNull() ?: return null
        // Gson fills absent fields with null even where Kotlin says non-null.
        val tokens: List<String?> = listOf(session.accessToken, session.refreshToken)
        return session.takeIf { tokens.none { it.isNullOrBlank() } }
    }

    fun save(session: StoredSession) {
        prefs.edit().putString(KEY_SESSION, gson.toJson(session)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    private companion object {
        const val PREFS_NAME = "britelor_session"
        const val KEY_SESSION = "session"
    }
}
