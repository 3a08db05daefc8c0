/*
 * Click action that saves the draft alias for a peer captured at construction, then hides the
 * alias sheet.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

public class SaveAliasAction(
    private val onUpdateContactAlias: Function2<String, String, Unit>,
    private val selectedPeerId: String,
    private val aliasDraft: MutableState<String>,
    private val showAliasSheet: MutableState<Boolean>,
) : Function0<Unit> {
    public override operator fun invoke(): Unit {
        // The draft is read when the click happens, not at construction, so the last text entered
        // through AliasDraftChange is the one saved.
        onUpdateContactAlias.invoke(selectedPeerId, aliasDraft.value)
        showAliasSheet.value = false
    }
}
