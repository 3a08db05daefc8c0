/*
 * Posts a walkie_ws_disconnected diagnostic with the last eight characters of the selected and
 * subscribed channel ids, or "none" when either is null; runCatching discards any failure.
 */
package com.britelor.app.viewmodel

internal suspend fun AppViewModel.reportWalkieDisconnected(token: String) {
    runCatching {
        repository.postClientDiagnostics(
            token = token,
            event = "walkie_ws_disconnected",
            details =
                mapOf(
                    "selectedChannel" to (_uiState.value.selectedWalkieChannelId?.takeLast(8) ?: "none"),
                    "subscribed" to (_uiState.value.walkieSubscribedChannelId?.takeLast(8) ?: "none"),
                ),
        )
    }
}
