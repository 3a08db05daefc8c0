/*
 * If the UI state carries an error, shows it as a snackbar and then clears it. showSnackbar
 * suspends until the snackbar is dismissed, so consumeError runs only after that.
 */
package com.britelor.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.britelor.app.model.AppUiState
import com.britelor.app.viewmodel.AppViewModel

internal suspend fun showErrorSnackbar(
    uiState: State<AppUiState>,
    snackbars: SnackbarHostState,
    viewModel: AppViewModel
) {
    val error = getUiState(uiState).error
    if (error != null) {
        snackbars.showSnackbar(error)
        viewModel.consumeError()
    }
}
