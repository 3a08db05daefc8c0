/*
 * Wraps the view model's lab report clearing as a no-argument callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

class ClearLabReportAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearLabReport()
    }
}
