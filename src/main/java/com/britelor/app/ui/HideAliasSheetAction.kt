/*
 * Click action that only sets the shared sheet flag to false, hiding the alias sheet without
 * saving anything.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class HideAliasSheetAction(
    private val showAliasSheet: MutableState<Boolean>,
) : Function0<Unit> {
    public override operator fun invoke(): Unit {
        showAliasSheet.value = false
    }
}
