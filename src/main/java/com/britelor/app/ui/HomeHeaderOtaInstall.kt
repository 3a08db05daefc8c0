/*
 * Wraps an OTA install as a no-argument callback that passes context, URL and optional SHA-256 to
 * OtaInstaller.installFromUrl.
 */
package com.britelor.app.ui

import android.content.Context
import com.britelor.app.security.OtaInstaller

internal class HomeHeaderOtaInstall(
    private val context: Context,
    private val otaUrl: String,
    private val otaSha256: String?
) : () -> Unit {
  override fun invoke() {
    OtaInstaller.installFromUrl(context, otaUrl, otaSha256)
  }
}
