/*
 * Starts renaming one vault item by setting both the rename target and the edit value to that
 * item's current name, so the field opens prefilled.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.vault.VaultManager

internal class RenameVaultItemAction(
    private val item: VaultManager.VaultItem,
    private val renameTarget: MutableState<String?>,
    private val renameValue: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.setRenameTarget(item.name)
        renameValue.setRenameValue(item.name)
    }
}
