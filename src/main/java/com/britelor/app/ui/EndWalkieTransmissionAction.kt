/*
 * Exposes ending a walkie transmission as a no-argument function that calls the view model
 * synchronously, with no coroutine.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `endWalkieTransmission`. */
internal class EndWalkieTransmissionAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.endWalkieTransmission()
    }
}
