/*
 * Exposes starting a walkie transmission as a function that returns the view model's nullable
 * string result unchanged.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `startWalkieTransmission`. */
internal class StartWalkieTransmissionAction(
    private val viewModel: AppViewModel
) : () -> String? {
    override fun invoke(): String? {
        return viewModel.startWalkieTransmission()
    }
}
