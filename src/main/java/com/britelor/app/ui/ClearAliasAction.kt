/*
 * Click action that sends an empty alias for a peer fixed at construction through the update
 * callback, then hides the alias sheet.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

public class ClearAliasAction(
    private val onUpdateContactAlias: Function2<String, String, Unit>,
    private val selectedPeerId: String,
    private val showAliasSheet: MutableState<Boolean>,
) : Function0<Unit> {
    public override operator fun invoke(): Unit {
        onUpdateContactAlias.invoke(selectedPeerId, "")
        // The sheet is hidden only after the callback returns, so if the callback throws, the
        // sheet stays open.
        showAliasSheet.value = false
    }
}
