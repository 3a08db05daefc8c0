/*
 * Holds the one mutex that makes token refreshes run one at a time.
 */
package com.britelor.app.session

import kotlinx.coroutines.sync.Mutex

object TokenRefreshGate {
    val mutex = Mutex()
}
