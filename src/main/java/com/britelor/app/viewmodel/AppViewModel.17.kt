package com.britelor.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : ViewModel() {
    private val bgSyncStatusStore = BackgroundSyncStatusStore(application)
    private val _uiState = MutableStateFlow(AppUiState())
    private var walkieKeepAliveJob: Job? = null

    // Periodically warms up the walkie path while a user is signed in.
    private fun startWalkieKeepAliveLoop() {
        // A second call while the loop is running leaves the single loop in place; a finished or
        // cancelled job lets a new loop launch.
        if (walkieKeepAliveJob?.isActive == true) return
        walkieKeepAliveJob = viewModelScope.launch {
            while (isActive) {
                // The token is reread on every pass, so signing out skips warmups without ending
                // the loop.
                val token = _uiState.value.accessToken
                if (!token.isNullOrBlank()) {
                    warmupWalkiePath("keepalive")
                }
                // The wait follows the warmup, so passes are 18 s apart plus any time the warmup
                // takes.
                delay(18_000)
            }
        }
    }

    private fun stopWalkieKeepAliveLoop() {
        walkieKeepAliveJob?.cancel()
        walkieKeepAliveJob = null
    }

    fun refreshBackgroundSyncStatusNow() {
        refreshBackgroundSyncStatus()
    }

    private fun refreshBackgroundSyncStatus() {
        val st = bgSyncStatusStore.load()
        _uiState.value = _uiState.value.copy(
            bgLastRunAtMs = st.lastRunAtMs,
            bgLastSuccessAtMs = st.lastSuccessAtMs,
            bgLastError = st.lastError
        )
    }
}
