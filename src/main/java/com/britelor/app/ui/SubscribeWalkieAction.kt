/*
 * No-argument callback that directly asks the view model to subscribe the walkie to the selection.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class SubscribeWalkieAction(
    private val model: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        model.subscribeWalkieToSelected()
    }
}
