package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.model.AppUiState
import com.britelor.app.model.RefreshResponse
import com.britelor.app.session.SessionCoordinator
import com.britelor.app.walkie.WalkieRealtimeClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AppViewModel(
    private val repository: BritelorRepository,
    private val sessionCoordinator: SessionCoordinator,
    private val runtimeStore: AppRuntimeStore,
    private val bgSyncStatusStore: BackgroundSyncStatusStore,
    private val _uiState: MutableStateFlow<AppUiState>,
    private val walkieRealtime: WalkieRealtimeClient
) : ViewModel() {

    companion object

    /**
     * Starts at 0, so the first auth failure always triggers a refresh.
     */
    private var walkieLastAuthRefreshAtMs = 0L

    // Triggers at most one session refresh every 5 seconds.
    private fun handleWalkieAuthFailure() {
        val now = System.currentTimeMillis()
        if (now - walkieLastAuthRefreshAtMs < 5_000L) return
        walkieLastAuthRefreshAtMs = now
        viewModelScope.launch { runCatching { refreshSession() } }
    }

        suspend fun refreshSession() {
            val current = _uiState.value.refreshToken ?: return
            val response = refreshTokensResilient(current) ?: run {
                // A failed refresh starts a 20 s auth backoff; only a successful refresh clears
                // it.
                markAuthBackoff(20_000)
                _uiState.value = _uiState.value.copy(
                    error = "No se pudo renovar sesion ahora. Reintentaremos."
                )
                return
            }
            clearAuthBackoff()
            _uiState.value = _uiState.value.copy(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken
            )
            sessionCoordinator.save(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                user = _uiState.value.currentUser,
                deviceId = _uiState.value.deviceId
            )
            // The walkie connection is forced to reconnect only when a channel is selected, so it
            // picks up the new access token.
            if (_uiState.value.selectedWalkieChannelId != null) {
                requestWalkieConnect(response.accessToken, force = true)
            }
        }

    // Tries the stored-session refresh up to three times with growing waits. A missing stored
    // session ends the session; a cooldown or HTTP 429 stops retrying at once.
    private suspend fun refreshTokensResilient(clientRefreshToken: String): RefreshResponse? {
        val waitsMs = listOf(0L, 1_200L, 3_000L)
        for (wait in waitsMs) {
            if (wait > 0) delay(wait)
            val result = runCatching {
                sessionCoordinator.refreshStoredSession()
            }
            result.onSuccess { stored: StoredSession? ->
                if (stored != null) {
                    return RefreshResponse(accessToken = stored.accessToken, refreshToken = stored.refreshToken)
                }
                runCatching { walkieRealtime.disconnect() }
                // Replaces the whole state rather than copying it, so tokens, user and channel are
                // dropped along with the session.
                _uiState.value = AppUiState(
                    error = "Tu sesi\u00f3n expir\u00f3. Vuelve a iniciar sesi\u00f3n."
                )
                return null
            }.onFailure { error ->
                val isCooldown = error is IllegalStateException && (error.message?.contains("cooldown", ignoreCase = true) == true)
                if (isCooldown) {
                    return null
                }
                if (error is HttpException && error.code() == 429) {
                    _uiState.value = _uiState.value.copy(
                        error = "Servidor ocupado al renovar sesion. Se aplico enfriamiento automatico."
                    )
                    return null
                }
            }
        }
        // Reached only after three failures that were neither cooldown nor 429, about 4.2 s of
        // waiting in all.
        return null
    }

        suspend fun logout() {
            // Logout needs both tokens; if either is null, nothing is stopped or cleared.
            val access = _uiState.value.accessToken ?: return
            val refresh = _uiState.value.refreshToken ?: return
            // A failed server logout is ignored so local cleanup still runs.
            runCatching { repository.logout(access, refresh) }
            stopSecureNotificationLoop()
            stopLiveSyncLoop()
            stopWalkieKeepAliveLoop()
            walkieRealtime.disconnect()
            sessionCoordinator.clear()
            runtimeStore.clear()
            bgSyncStatusStore.clear()
            _uiState.value = AppUiState()
        }

        override fun onCleared() {
            super.onCleared()
            stopWalkieKeepAliveLoop()
            walkieRealtime.disconnect()
        }
}
