/*
 * Callback that sends the opposite of the enabled flag captured at construction, so a new instance
 * is needed whenever the flag changes.
 */
package com.britelor.app.ui

internal class ToggleLabBackgroundDiagnosticsAction(
    private val onSetLabBackgroundDiagnosticsEnabled: (Boolean) -> Unit,
    private val labBackgroundDiagnosticsEnabled: Boolean
) : () -> Unit {
    override fun invoke() {
        onSetLabBackgroundDiagnosticsEnabled(!labBackgroundDiagnosticsEnabled)
    }
}
