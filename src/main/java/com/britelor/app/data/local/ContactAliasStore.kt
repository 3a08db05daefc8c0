/*
 * Stores one trimmed display alias for each user ID, under the key "alias_" plus the ID.
 */
package com.britelor.app.data.local

import android.content.Context

class ContactAliasStore(context: Context) {
    private val prefs = context.getSharedPreferences("fidelyos_aliases", Context.MODE_PRIVATE)

    fun getAlias(userId: String): String? = prefs.getString("alias_$userId", null)

    /**
     * An alias that is blank after trimming removes the entry, so getAlias returns null again.
     */
    fun setAlias(userId: String, alias: String) {
        val trimmed = alias.trim()
        if (trimmed.isBlank()) {
            prefs.edit().remove("alias_$userId").apply()
        } else {
            prefs.edit().putString("alias_$userId", trimmed).apply()
        }
    }
}
