/*
 * An effect result whose dispose does nothing, for effects with nothing to undo.
 */
package com.britelor.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {

    override fun dispose() = Unit
}
