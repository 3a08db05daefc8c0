/*
 * Dismiss callback for the chat menu; sets the shared expanded flag to false.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuDismiss(
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        chatMenuExpanded.value = false
    }
}
