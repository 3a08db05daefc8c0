/*
 * Persists the signed-in session and renews its tokens. load, save and clear pass through to the
 * store; refreshStoredSession runs under the shared refresh mutex, trading the stored refresh
 * token for a new pair and saving it.
 */
package com.britelor.app.session

import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.model.ApiUser
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class SessionCoordinator(
    private val sessionStore: SessionStore,
    private val repository: BritelorRepository,
) {
    fun load(): StoredSession? = sessionStore.load()

    fun save(accessToken: String, refreshToken: String, user: ApiUser?, deviceId: String?) {
        sessionStore.save(StoredSession(accessToken, refreshToken, user, deviceId))
    }

    fun clear() {
        sessionStore.clear()
    }

    /**
     * Waiting callers then read the session the previous holder saved; the mutex is not reentrant,
     * so never call this while holding the gate.
     */
    suspend fun refreshStoredSession(): StoredSession? = TokenRefreshGate.mutex.withLock {
        val current = sessionStore.load() ?: return null
        try {
            val tokens = repository.refresh(current.refreshToken)
            // copy keeps user and deviceId unchanged.
            val updated = current.copy(
                accessToken = tokens.accessToken,
                refreshToken = tokens.refreshToken,
            )
            sessionStore.save(updated)
            updated
        } catch (error: Throwable) {
            // 401/403: the refresh token is no longer valid, drop the session.
            if (error is HttpException && error.code() in listOf(401, 403)) {
                sessionStore.clear()
                null
            } else {
                // Other errors propagate, leaving the stored session as it was.
                throw error
            }
        }
    }
}
