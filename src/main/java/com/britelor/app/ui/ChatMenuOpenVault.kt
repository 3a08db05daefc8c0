/*
 * Menu action: passes "vault" to the module-opening callback, then clears the shared expanded flag
 * so the menu closes.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuOpenVault(
    private val onOpenModule: (String) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        onOpenModule("vault")
        chatMenuExpanded.value = false
    }
}
