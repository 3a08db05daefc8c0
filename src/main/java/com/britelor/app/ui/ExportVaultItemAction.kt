/*
 * Binds one vault item to an export callback; when invoked, it passes only the item's name.
 */
package com.britelor.app.ui

import com.britelor.app.vault.VaultManager

internal class ExportVaultItemAction(
    private val onExport: (String) -> Unit,
    private val item: VaultManager.VaultItem,
) : () -> Unit {
    override fun invoke() {
        onExport(item.name)
    }
}
