/*
 * Posts a walkie_ws_error diagnostic with the error text cut to 180 characters plus the last eight
 * characters of the selected and subscribed channel ids; runCatching discards any failure from the
 * post.
 */
package com.britelor.app.viewmodel

internal suspend fun AppViewModel.reportWalkieWsError(token: String, err: String) {
    runCatching {
        repository.postClientDiagnostics(
            token = token,
            event = "walkie_ws_error",
            details =
                mapOf(
                    "error" to err.take(180),
                    "selectedChannel" to (_uiState.value.selectedWalkieChannelId?.takeLast(8) ?: "none"),
                    "subscribed" to (_uiState.value.walkieSubscribedChannelId?.takeLast(8) ?: "none"),
                ),
        )
    }
}
