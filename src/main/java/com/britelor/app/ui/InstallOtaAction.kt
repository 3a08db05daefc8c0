/*
 * A no-argument callback that starts an OTA install from the given URL, or a fixed fallback,
 * checked against the given SHA-256.
 */
package com.britelor.app.ui

import android.content.Context

import com.britelor.app.security.OtaInstaller

internal class InstallOtaAction(
    private val otaUrl: String?,
    private val context: Context,
    private val otaSha256: String?
) : () -> Unit {
    override fun invoke() {
        OtaInstaller.installFromUrl(context, otaUrl ?: "https://downloads.example/files/client.apk", otaSha256)
    }
}
