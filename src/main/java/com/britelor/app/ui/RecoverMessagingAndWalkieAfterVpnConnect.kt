/*
 * After a VPN connects, refreshes the session, reconnects walkie, then resubscribes it, pausing
 * 900, 600 and 500 ms first.
 */
package com.britelor.app.ui

import kotlinx.coroutines.delay

internal suspend fun recoverMessagingAndWalkieAfterVpnConnect(
    onRefreshSession: () -> Unit,
    onReconnectWalkie: () -> Unit,
    onSubscribeWalkieToSelected: () -> Unit
) {
    delay(900)
    onRefreshSession()
    delay(600)
    onReconnectWalkie()
    delay(500)
    onSubscribeWalkieToSelected()
}
