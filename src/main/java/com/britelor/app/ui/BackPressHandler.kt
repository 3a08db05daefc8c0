/*
 * Handles a back press in two ways: with a conversation selected, it navigates back inside the
 * app; otherwise it runs a press-twice-to-exit check against a shared timestamp state.
 */
package com.britelor.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BackPressHandler(
    private val viewModel: AppViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val lastBackPressedAt: MutableLongState,
    private val snackbars: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Conversation navigation comes first, so this path neither reads nor updates the exit
        // timestamp.
        if (viewModel.hasConversationSelected()) {
            viewModel.navigateBackInsideApp()
            return
        }
        val now = System.currentTimeMillis()
        // A second back press shortly after the first moves the app to the background.
        if (now - readLastBackPressedAt(lastBackPressedAt) < 1_600L) {
            (context as? Activity)?.moveTaskToBack(true)
        } else {
            // Example: a press at 10_000 ms is stored here; a press at 11_000 (gap 1_000) sends
            // the task to the background; a press at 12_000 instead starts a new window.
            writeLastBackPressedAt(lastBackPressedAt, now)
            scope.launch { snackbars.showSnackbar("Presiona atras otra vez para salir") }
        }
    }
}
