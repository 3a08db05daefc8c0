/*
 * Opens the module with id "lab" through the supplied callback, then collapses the chat menu.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class OpenLabModuleMenuItem(
    private val onOpenModule: (String) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onOpenModule("lab")
        chatMenuExpanded.value = false
    }
}
