/*
 * Binds one vault item to a delete callback; when invoked, it passes only the item's name.
 */
package com.britelor.app.ui

import com.britelor.app.vault.VaultManager

internal class DeleteVaultItemAction(
    private val onDelete: (String) -> Unit,
    private val item: VaultManager.VaultItem,
) : () -> Unit {
    override fun invoke() {
        onDelete(item.name)
    }
}
