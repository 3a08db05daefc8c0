/*
 * Starts the connection service while a session is active and stops it otherwise, reading the
 * session flag once per call.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.runtime.State
import com.britelor.app.background.BritelorConnectionService

internal suspend fun syncConnectionService(
    context: Context,
    hasActiveSession: State<Boolean>
) {
    if (getHasActiveSession(hasActiveSession)) {
        BritelorConnectionService.start(context)
    } else {
        BritelorConnectionService.stop(context)
    }
}
