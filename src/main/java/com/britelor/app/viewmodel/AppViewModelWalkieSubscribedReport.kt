/*
 * Posts a walkie_subscribe_ok diagnostic with the channel id's last eight characters, discarding
 * any failure from the post.
 */
package com.britelor.app.viewmodel

internal suspend fun AppViewModel.reportWalkieSubscribed(token: String, channelId: String) {
    runCatching {
        repository.postClientDiagnostics(
            token = token,
            event = "walkie_subscribe_ok",
            details = mapOf("channelId" to channelId.takeLast(8)),
        )
    }
}
