/*
 * After waiting delayMs, asks for a non-forced walkie connect only if still disconnected and the
 * access token is unchanged, so an older session's token is not reused.
 */
package com.britelor.app.viewmodel

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.walkieReconnect(delayMs: Long, token: String) {
    delay(delayMs)
    if (!_uiState.value.walkieRealtimeConnected && _uiState.value.accessToken == token) {
        requestWalkieConnect(token, force = false)
    }
}
