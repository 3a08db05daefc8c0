/*
 * Posts a walkie_subscribe_fail diagnostic that carries the reason and only the last eight
 * characters of the channel id, or "none".
 */
package com.britelor.app.viewmodel

internal suspend fun AppViewModel.reportWalkieSubscribeFail(
    token: String,
    reason: String,
    selectedChannelId: String?
) {
    // Any error from the post is caught here, so the caller never sees it.
    runCatching {
        repository.postClientDiagnostics(
            token = token,
            event = "walkie_subscribe_fail",
            details = mapOf(
                "reason" to reason,
                "channelId" to (selectedChannelId?.takeLast(8) ?: "none")
            )
        )
    }
}
