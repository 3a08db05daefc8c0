/*
 * Commits a rename by passing the original name and the trimmed edited text to onRename, then
 * clears renameTarget to close the rename.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class VaultRenameConfirm(
    private val onRename: (String, String) -> Unit,
    private val name: String,
    private val renameValue: MutableState<String>,
    private val renameTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onRename(name, renameValue.value.trim())
        renameTarget.value = null
    }
}
