/*
 * Menu action: passes "home" to the module-opening callback, then clears the shared expanded flag
 * so the menu closes.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuOpenHome(
    private val onOpenModule: (String) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        onOpenModule("home")
        chatMenuExpanded.value = false
    }
}
