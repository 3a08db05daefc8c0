/*
 * Describes an app update: version, minimum supported version, APK URL, optional SHA-256 and
 * notes.
 */
package com.britelor.app.model

data class OtaManifestResponse(
    val app: String,
    val version: String,
    val minSupported: String,
    val apkUrl: String,
    val mandatory: Boolean,
    val sha256: String?,
    val publishedAt: String,
    val notes: List<String>
)
