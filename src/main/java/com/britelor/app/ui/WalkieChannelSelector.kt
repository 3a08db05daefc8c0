/*
 * Passes the given value straight to the view model as the selected walkie channel.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

class WalkieChannelSelector(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.selectWalkieChannel(value)
    }
}
