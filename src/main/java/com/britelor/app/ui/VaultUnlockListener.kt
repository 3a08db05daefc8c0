/*
 * Callback that copies the vault's unlocked flag into Compose state and counts unlock events in a
 * session counter.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class VaultUnlockListener(
    private val vaultUnlocked: MutableState<Boolean>,
    private val vaultUnlockSession: MutableIntState
) : Function1<Boolean, kotlin.Unit> {
  public override operator fun invoke(unlocked: Boolean) {
    vaultUnlocked.value = unlocked
    // Locking leaves the counter alone, so only unlocks raise it; three unlocks take it from 0 to
    // 3.
    if (unlocked) {
      vaultUnlockSession.intValue = vaultUnlockSession.intValue +
          1
    }
  }
}
