/*
 * Lets UI code pass the walkie alert-sound setting as a plain Boolean callback, applied
 * synchronously.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class WalkieAlertSoundUpdater(
    private val viewModel: AppViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateWalkieAlertSoundEnabled(enabled)
    }
}
