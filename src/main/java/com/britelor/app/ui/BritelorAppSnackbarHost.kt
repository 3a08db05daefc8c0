/*
 * Composable that shows snackbars queued in the given host state through Material 3's snackbar
 * host.
 */
package com.britelor.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun BritelorAppSnackbarHost(snackbars: SnackbarHostState) {
  SnackbarHost(snackbars)
}
