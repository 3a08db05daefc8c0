package com.britelor.app.viewmodel

/** Refreshes the session, swallowing any failure. */
internal suspend fun AppViewModel.refreshSessionSafely() {
    // runCatching also catches CancellationException, so cancellation is not rethrown here.
    runCatching {
        refreshSession()
    }
}
