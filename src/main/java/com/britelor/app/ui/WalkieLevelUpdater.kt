/*
 * Writes each incoming Float straight into walkieLevel, with no clamping, so readers see the
 * latest value.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableFloatState

internal class WalkieLevelUpdater(
    private val walkieLevel: MutableFloatState
) : Function1<Float, kotlin.Unit> {
  public override operator fun invoke(value: Float) {
    walkieLevel.floatValue = value
  }
}
