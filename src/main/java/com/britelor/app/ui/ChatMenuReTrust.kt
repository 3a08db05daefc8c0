/*
 * Menu action: runs the re-trust callback, then clears the shared expanded flag so the menu
 * closes.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ChatMenuReTrust(
    private val onReTrustPeer: () -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        onReTrustPeer()
        chatMenuExpanded.value = false
    }
}
