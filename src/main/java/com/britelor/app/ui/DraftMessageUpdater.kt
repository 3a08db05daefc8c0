/*
 * String callback that passes each edited draft text straight to the view model.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class DraftMessageUpdater(
    private val model: AppViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        model.updateDraftMessage(text)
    }
}
