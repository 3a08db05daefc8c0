/*
 * Passes each playback gain value from a Float callback straight to the ViewModel, with no
 * clamping or checks here.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class WalkiePlaybackGainUpdater(
    private val viewModel: AppViewModel
) : (Float) -> Unit {
    override fun invoke(gain: Float) {
        viewModel.updateWalkiePlaybackGain(gain)
    }
}
