/*
 * Times are epoch-style milliseconds, and null means never recorded.
 */
package com.britelor.app.data.local

data class BackgroundSyncStatus(
    val lastRunAtMs: Long? = null,
    val lastSuccessAtMs: Long? = null,
    val lastError: String? = null
)
