package com.britelor.app.viewmodel

import android.media.ToneGenerator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.ContactAliasStore
import com.britelor.app.model.AppUiState
import com.britelor.app.security.SecureNotifier
import com.britelor.app.session.SessionCoordinator
import com.britelor.app.vpn.VpnManager
import com.britelor.app.walkie.WalkiePcmPlayer
import com.britelor.app.walkie.WalkieRealtimeClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    internal val repository: BritelorRepository,
    private val secureNotifier: SecureNotifier,
    private val sessionCoordinator: SessionCoordinator,
    private val aliasStore: ContactAliasStore,
    private val runtimeStore: AppRuntimeStore,
    private val bgSyncStatusStore: BackgroundSyncStatusStore,
    private val vpnManager: VpnManager,
) : ViewModel() {

    companion object {
        private const val WALKIE_REALTIME_ENABLED = true
        private const val WALKIE_DISABLED_REASON = "Walkie realtime desactivado temporalmente por estabilidad"
    }

    internal val _uiState = MutableStateFlow(AppUiState())
    /**
     * Insertion order is kept and repeated ids are stored once.
     */
    private val notifiedPttMessageIds = LinkedHashSet<String>()
    private var notificationJob: Job? = null
    private var liveSyncJob: Job? = null
    private var remoteOpsLastPollAtMs: Long = 0L
    private var authBackoffUntilMs: Long = 0L

    private var lastNetworkRestoreAtMs: Long = 0L
    private var walkieCurrentRxSessionId: String? = null
    private var walkieToneGen: ToneGenerator? = null
    private var walkieLastAuthRefreshAtMs: Long = 0L
    private var walkieLastLocalTxSessionId: String? = null
    private var walkieMemberKeysChannelId: String? = null
    private var walkieReconnectFailures: Int = 0
    private var walkieTxSessionId: String? = null
    private var walkieTxSessionKey: ByteArray? = null
    private var walkieTxSeq: Int = 0
    private var walkieKeepAliveJob: Job? = null
    private var walkieLastWarmupAtMs: Long = 0L
    private var walkiePlayer: WalkiePcmPlayer? = null
    @Volatile private var walkieRxSessionKey: ByteArray? = null
    private var walkieRxWatchdogJob: Job? = null
    private var walkieLastConnectAttemptAtMs: Long = 0L
    @Volatile private var walkieConnectInFlight: Boolean = false

    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    private val walkieMemberKeys = mutableMapOf<String, String>()

    /**
     * The callbacks capture this view model, so the client shares its lifetime and state.
     */
    private val walkieRealtime = WalkieRealtimeClient(
        baseUrl = "https://backend.example/api/v1/",
        onConnected = {
            onWalkieRealtimeConnected()
        },
        onDisconnected = {
            walkieConnectInFlight = false
            _uiState.value = _uiState.value.copy(
                walkieRealtimeConnected = false,
                walkieRealtimeStatus = "Reconectando...",
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                // The immediate reconnect coroutine starts only when an access token exists. The
                // scheduled reconnect below runs in either case.
                viewModelScope.launch {
                    walkieRealtimeReconnect(token)
                }
            }
            scheduleWalkieReconnect()
        },
        onAuthFailure = {
            handleWalkieAuthFailure()
        },
        onChannelJoined = { channelId ->
            _uiState.value = _uiState.value.copy(
                walkieRealtimeStatusDetail = null,
                currentWalkieChannelId = channelId,
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                // The channel id comes from the join event, not from the current selection.
                viewModelScope.launch {
                    walkieRealtimeJoin(token, channelId)
                }
            }
        },
        onStreamStart = { channelId, sessionId, senderUserId, keys ->
            onWalkieStreamStart(channelId, sessionId, senderUserId, keys)
        },
        onStreamChunk = { channelId, sessionId, seq, senderUserId, frame ->
            onWalkieStreamChunk(channelId, sessionId, seq, senderUserId, frame)
        },
        onStreamEnd = { channelId, sessionId, senderUserId ->
            onWalkieStreamEnd(channelId, sessionId, senderUserId)
        },
        onSpeakerBusy = { channelId, speakerUserId ->
            _uiState.value = _uiState.value.copy(
                walkieRealtimeError = "Canal ocupado por $speakerUserId",
            )
        },
        onServerError = { message ->
            _uiState.value = _uiState.value.copy(
                walkieRealtimeStatusDetail = message,
                walkieRealtimeError = "Walkie server: $message",
            )
            val token = _uiState.value.accessToken
            val channelId = _uiState.value.selectedWalkieChannelId
            if (!token.isNullOrBlank()) {
                // The channel id is read when the error arrives, so a later change of selection
                // does not affect this report.
                viewModelScope.launch {
                    walkieRealtimeServerError(token, message, channelId)
                }
            }
        },
        onError = { message ->
            walkieConnectInFlight = false
            walkieReconnectFailures += 1
            val permanentBadRequest = message.contains("400 Bad Request", ignoreCase = true) ||
                message.contains("101", ignoreCase = true)
            val disconnected = walkieReconnectFailures >= 3
            _uiState.value = _uiState.value.copy(
                walkieRealtimeStatus = if (disconnected) "Desconectado" else "Reconectando...",
                walkieRealtimeStatusDetail = if (disconnected) message else null,
                walkieRealtimeError = if (disconnected) "Walkie realtime: $message" else null,
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                viewModelScope.launch {
                    walkieRealtimeFailure(token, message)
                }
            }
            if (permanentBadRequest) {
                viewModelScope.launch {
                    walkieRealtimeRecover()
                }
            }
        },
    )

    init {
        // Restore the persisted runtime state into the UI state
        val state = runtimeStore.load()
        // The walkie status always starts as "Desconectado" whatever was persisted, because no
        // realtime connection exists yet.
        _uiState.value = _uiState.value.copy(
            selectedConversationId = state.selectedConversationId,
            draftMessage = state.draftMessage,
            inviteCodeInput = state.inviteCode,
            labLastReport = state.labReport,
            labBackgroundDiagnosticsEnabled = state.labBackgroundDiagnosticsEnabled,
            walkiePlaybackGain = state.walkiePlaybackGain,
            walkieAlertSoundEnabled = state.walkieAlertSoundEnabled,
            walkieTargetConversationId = state.walkieTargetConversationId,
            walkieRealtimeStatus = "Desconectado",
            walkieRealtimeStatusDetail = null,
        )
        refreshBackgroundSyncStatus()
        // Session restore runs after the persisted selections are back in the UI state, so it
        // works against the restored values.
        viewModelScope.launch {
            restoreSessionIfAvailable()
        }
    }

}
