/*
 * Copies each edited text into renameValue, which VaultRenameConfirm later trims and submits.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class VaultRenameValueChange(
    private val renameValue: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        renameValue.value = v
    }
}
