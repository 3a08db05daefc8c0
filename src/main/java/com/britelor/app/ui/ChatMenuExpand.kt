/*
 * Callback opening the chat menu by setting the shared expanded flag to true.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuExpand(
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        chatMenuExpanded.value = true
    }
}
