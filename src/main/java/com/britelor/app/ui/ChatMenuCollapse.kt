/*
 * Callback closing the chat menu: writes false to the shared expanded state.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuCollapse(
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        chatMenuExpanded.value = false
    }
}
