/*
 * Exposes the view model's walkie realtime reconnect as a no-argument callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

class ReconnectWalkieAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reconnectWalkieRealtime()
    }
}
