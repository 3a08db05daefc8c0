/*
 * Ends a rename by setting renameTarget to null and leaves renameValue untouched.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class VaultRenameCancel(
    private val renameTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = null
    }
}
