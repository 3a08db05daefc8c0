/*
 * Compose callback that writes each new alias string into the shared draft state, so the alias
 * field's latest text is kept there.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

public class AliasDraftChange(
    private val aliasDraft: MutableState<String>,
) : Function1<String, Unit> {
    public override operator fun invoke(newAlias: String): Unit {
        aliasDraft.value = newAlias
    }
}
