/*
 * Boolean callback that passes the lab background diagnostics flag straight to the view model.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class LabDiagnosticsSetter(
    private val model: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        model.setLabBackgroundDiagnosticsEnabled(enabled)
    }
}
