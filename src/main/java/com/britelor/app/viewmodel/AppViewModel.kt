/*
 * Holds the whole client state of a secure chat and push-to-talk app in one observable AppUiState
 * and drives every user action through the repository. Login, or a restored session, fills that
 * state, persists part of it through the runtime store, and starts three coroutine loops:
 * notification polling, live message sync with the pending-message flush, and a walkie keep-alive.
 * The realtime walkie client reports back through callbacks that update the state, reconnect with
 * a growing delay, and feed decrypted audio chunks into a PCM player. Every change replaces
 * _uiState with a copy, and most actions return early when no access token is set.
 */
package com.britelor.app.viewmodel

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.ContactAliasStore
import com.britelor.app.data.local.StoredRuntimeState
import com.britelor.app.data.local.StoredSession
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem
import com.britelor.app.model.ConversationResponse
import com.britelor.app.model.RefreshResponse
import com.britelor.app.security.SecureNotifier
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.session.SessionCoordinator
import com.britelor.app.vpn.VpnManager
import com.britelor.app.walkie.WalkieCrypto
import com.britelor.app.walkie.WalkiePcmPlayer
import com.britelor.app.walkie.WalkieRealtimeClient
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The repository does all network and cache work. The stores keep runtime settings, background
 * sync status and contact aliases across restarts. The session coordinator saves, loads, refreshes
 * and clears the token pair used by every call below.
 */
class AppViewModel(
    internal val repository: BritelorRepository,
    private val secureNotifier: SecureNotifier,
    private val sessionCoordinator: SessionCoordinator,
    private val aliasStore: ContactAliasStore,
    private val runtimeStore: AppRuntimeStore,
    private val bgSyncStatusStore: BackgroundSyncStatusStore,
    private val vpnManager: VpnManager,
) : ViewModel() {

    /**
     * AUTH_BACKOFF_MS is how long the notification loop sleeps after an auth failure that a
     * refresh could not cure. The remote ops interval throttles processRemoteOps, and the warmup
     * interval throttles warmupWalkiePath for every source except the keep-alive loop.
     */
    companion object {
        private const val WALKIE_REALTIME_ENABLED = true
        private const val WALKIE_DISABLED_REASON = "Walkie realtime desactivado temporalmente por estabilidad"
        private const val AUTH_BACKOFF_MS = 20_000L
        private const val REMOTE_OPS_POLL_MIN_INTERVAL_MS = 8_000L
        private const val WALKIE_WARMUP_MIN_INTERVAL_MS = 1_200L
    }

    /**
     * Single source of truth for the screen. Every writer reads the current value and assigns a
     * modified copy, so later writes in a method build on earlier ones from the same method.
     */
    internal val _uiState = MutableStateFlow(AppUiState())
    /**
     * Insertion-ordered so that firstOrNull() in the notification loop returns the oldest id when
     * the set is trimmed back to 80 entries.
     */
    private val notifiedPttMessageIds = LinkedHashSet<String>()
    private var notificationJob: Job? = null
    private var liveSyncJob: Job? = null
    /**
     * Time of the last remote-ops fetch; processRemoteOps compares it against
     * REMOTE_OPS_POLL_MIN_INTERVAL_MS before polling again.
     */
    private var remoteOpsLastPollAtMs: Long = 0L
    /**
     * Epoch milliseconds until which the notification loop only sleeps. markAuthBackoff can only
     * push it later and clearAuthBackoff resets it to zero after a good token refresh.
     */
    private var authBackoffUntilMs: Long = 0L

    /**
     * Used by onNetworkRestored to drop restore events that arrive in quick succession.
     */
    private var lastNetworkRestoreAtMs: Long = 0L
    /**
     * Session id of the stream currently played. Chunks, stream ends and late key lookups compare
     * against it to decide whether they still belong to the active playback.
     */
    private var walkieCurrentRxSessionId: String? = null
    /**
     * Created on the first chirp and reused afterwards, so only one tone generator exists at a
     * time.
     */
    private var walkieToneGen: ToneGenerator? = null
    /**
     * Time of the last walkie-triggered token refresh, used to limit those refreshes to one every
     * 5 seconds.
     */
    private var walkieLastAuthRefreshAtMs: Long = 0L
    /**
     * Id of the most recent transmit session started here. It survives endWalkieTransmission so
     * late echoes of our own start, chunks or end are still ignored after the transmission is
     * over.
     */
    private var walkieLastLocalTxSessionId: String? = null
    /**
     * Channel whose member keys are currently loaded in walkieMemberKeys. startWalkieTransmission
     * refuses to transmit until this matches the selected channel.
     */
    private var walkieMemberKeysChannelId: String? = null
    /**
     * Counts consecutive realtime errors. It drives the reconnect delay and the switch to the
     * disconnected status, and is reset on a successful connect and on network restore.
     */
    private var walkieReconnectFailures: Int = 0
    /**
     * Transmit session state: the id and random key created by startWalkieTransmission, and the
     * sequence number that sendWalkieChunk passes to encryption and then increments for each
     * chunk.
     */
    private var walkieTxSessionId: String? = null
    private var walkieTxSessionKey: ByteArray? = null
    private var walkieTxSeq: Int = 0
    private var walkieKeepAliveJob: Job? = null
    private var walkieLastWarmupAtMs: Long = 0L
    /**
     * Player of the incoming stream. It is replaced whenever a new remote session starts and
     * dropped when that session ends or the watchdog fires.
     */
    private var walkiePlayer: WalkiePcmPlayer? = null
    /**
     * Volatile because it is written both from realtime callbacks and from a coroutine that
     * unwraps the key after fetching the sender's public key; readers always see the latest write.
     */
    @Volatile private var walkieRxSessionKey: ByteArray? = null
    private var walkieRxWatchdogJob: Job? = null
    private var walkieLastConnectAttemptAtMs: Long = 0L
    /**
     * Set before each connect and cleared by the connected, disconnected and error callbacks.
     * While it is true, non-forced connect requests are ignored.
     */
    @Volatile private var walkieConnectInFlight: Boolean = false

    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * Maps user id to that user's public key. It is filled per channel by refreshWalkieMemberKeys
     * and extended one sender at a time by prepareWalkieRxKey.
     */
    private val walkieMemberKeys = mutableMapOf<String, String>()

    /**
     * Each callback translates a realtime event into a state change. The server-side reports are
     * launched in viewModelScope because the callbacks themselves are not suspending.
     * onChannelJoined sets walkieSubscribedChannelId, which is the readiness signal that
     * startWalkieTransmission and awaitWalkieSubscribeAck wait for.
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
                walkieConnectionStatus = "Reconectando...",
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                // Reports the disconnect to the server in the background; scheduleWalkieReconnect
                // below then queues the next connection attempt without waiting for this report.
                viewModelScope.launch {
                    reportWalkieDisconnected(token)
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
                walkieSubscribedChannelId = channelId,
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                // Records the successful subscription on the server side; only runs while a
                // non-blank access token is present.
                viewModelScope.launch {
                    reportWalkieSubscribed(token, channelId)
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
                walkieLastError = "Canal ocupado por $speakerUserId",
            )
        },
        onServerError = { message ->
            _uiState.value = _uiState.value.copy(
                walkieRealtimeStatusDetail = message,
                walkieLastError = "Walkie server: $message",
            )
            val token = _uiState.value.accessToken
            val channelId = _uiState.value.selectedWalkieChannelId
            if (!token.isNullOrBlank()) {
                // The failure report carries the currently selected walkie channel, which may be
                // null when no channel is selected.
                viewModelScope.launch {
                    reportWalkieSubscribeFail(token, message, channelId)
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
                walkieConnectionStatus = if (disconnected) "Desconectado" else "Reconectando...",
                walkieRealtimeStatusDetail = if (disconnected) message else null,
                walkieLastError = if (disconnected) "Walkie realtime: $message" else null,
            )
            val token = _uiState.value.accessToken
            if (!token.isNullOrBlank()) {
                // Every error bumps walkieReconnectFailures. The first two keep the status at
                // reconnecting with no visible error; from the third consecutive error on, the
                // status shows disconnected and the message is surfaced.
                viewModelScope.launch {
                    reportWalkieWsError(token, message)
                }
            }
            if (permanentBadRequest) {
                // Error messages matching the bad-request patterns checked above also trigger a
                // session refresh, since refreshSessionSafely runs in addition to the usual error
                // report.
                viewModelScope.launch {
                    refreshSessionSafely()
                }
            }
        },
    )

    /**
     * Restores the persisted settings first so the UI shows the last draft, selection and audio
     * settings before any network call. The walkie status always starts as disconnected, whatever
     * was stored.
     */
    init {
        // Restore the persisted runtime state into the UI state
        val state = runtimeStore.load()
        _uiState.value = _uiState.value.copy(
            selectedConversationId = state.selectedConversationId,
            draftMessage = state.draftMessage,
            inviteCode = state.inviteCode,
            labReport = state.labReport,
            labBackgroundDiagnosticsEnabled = state.labBackgroundDiagnosticsEnabled,
            walkiePlaybackGain = state.walkiePlaybackGain,
            walkieAlertSoundEnabled = state.walkieAlertSoundEnabled,
            walkieTargetConversationId = state.walkieTargetConversationId,
            walkieConnectionStatus = "Desconectado",
            walkieRealtimeStatusDetail = null,
        )
        // Loads the background sync status synchronously so the diagnostics fields are filled
        // before the first frame.
        refreshBackgroundSyncStatus()
        // Session restore is asynchronous; if no stored session exists it returns at once and the
        // user sees the login screen state.
        viewModelScope.launch {
            restoreSessionIfAvailable()
        }
    }

    /**
     * Runs when the realtime socket is up: clears the in-flight flag and failure count, so the
     * next disconnect starts its reconnect delay again at 1.2 s.
     */
    private fun onWalkieRealtimeConnected() {
        walkieConnectInFlight = false
        walkieReconnectFailures = 0
        _uiState.value = _uiState.value.copy(
            walkieRealtimeConnected = true,
            walkieConnectionStatus = "Conectado",
            walkieLastError = null,
        )
        val token = _uiState.value.accessToken
        if (!token.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching {
                    // Only the last eight characters of the channel id go into diagnostics, or
                    // "none" when no channel is selected.
                    val ch = _uiState.value.selectedWalkieChannelId?.takeLast(8) ?: "none"
                    repository.postClientDiagnostics(
                        token = token,
                        event = "walkie_ws_connected",
                        details = mapOf("selectedChannel" to ch),
                    )
                }
            }
        }
        // A reconnected socket has no subscriptions, so the selected channel is joined if needed
        // and subscribed again.
        _uiState.value.selectedWalkieChannelId?.let { channelId ->
            viewModelScope.launch {
                ensureWalkieChannelJoinedAndSubscribe(channelId, "ws_connected")
            }
        }
    }
    /**
     * Only the foreground refresh and the notification loop use this guard; login, conversation
     * creation, invitation acceptance and the send retry assign the fetched list directly.
     */
    private fun keepCachedConversationsIfFetchIsEmpty(fetched: List<ConversationResponse>): List<ConversationResponse> {
        val current = _uiState.value.conversations
        // Evitar UI vacía si la respuesta llega sin datos.
        return if (fetched.isEmpty() && current.isNotEmpty()) current else fetched
    }

    /**
     * Joins the channel first when the cached channel list says this user is not a member yet,
     * then subscribes on the socket and reloads the member keys that transmission needs.
     */
    private suspend fun ensureWalkieChannelJoinedAndSubscribe(channelId: String, source: String) {
        val token = _uiState.value.accessToken ?: return
        val selected = _uiState.value.walkieChannels.firstOrNull { it.id == channelId }
        // A channel id absent from the cached list skips the join and goes straight to subscribe.
        if (selected != null && !selected.joined) {
            runCatching {
                repository.joinWalkieChannel(token, channelId)
                repository.postClientDiagnostics(
                    token = token,
                    event = "walkie_auto_join",
                    details = mapOf(
                        "channelId" to channelId.takeLast(8),
                        "source" to source,
                    ),
                )
            }
            // Reloads the channel list so the joined flag is refreshed; join and diagnostics
            // failures are swallowed, so this runs even when the join failed.
            syncWalkieChannels(token)
        }
        // subscribe only sends the request; the acknowledgement arrives later through
        // onChannelJoined.
        walkieRealtime.subscribe(channelId)
        refreshWalkieMemberKeys(channelId)
    }

    /**
     * Called from the disconnect callback; without an access token no reconnect is scheduled.
     */
    private fun scheduleWalkieReconnect() {
        val token = _uiState.value.accessToken ?: return
        // Backoff exponencial desde 1.2 s, limitado a 30 s.
        val delayMs = (1200L shl (walkieReconnectFailures - 1).coerceIn(0, 5)).coerceAtMost(30_000L)
        // Delay example: 0 or 1 failures shift by 0 and give 1200 ms, 3 failures shift by 2 and
        // give 4800 ms, 6 or more shift by 5 and give 38400 ms, which the cap lowers to 30000 ms.
        viewModelScope.launch {
            walkieReconnect(delayMs, token)
        }
    }

    /**
     * Single entry point for socket connects. force skips all three throttles and is used after
     * login, restore, token refresh, network restore and foreground.
     */
    internal fun requestWalkieConnect(token: String, force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force) {
            if (_uiState.value.walkieRealtimeConnected) return
            if (walkieConnectInFlight) return
            // Example: an attempt at t=10000 blocks non-forced attempts until t=12500; a request
            // at 11000 returns here, one at 12600 proceeds if the socket is neither connected nor
            // connecting.
            if (now - walkieLastConnectAttemptAtMs < 2500L) return
        }
        // Marked in flight before connect so overlapping callers return early until a callback
        // clears the flag.
        walkieConnectInFlight = true
        walkieLastConnectAttemptAtMs = now
        _uiState.value = _uiState.value.copy(
            walkieConnectionStatus = if (_uiState.value.walkieRealtimeConnected) "Conectado" else "Reconectando...",
        )
        // The connect outcome is reported only through the callbacks wired in walkieRealtime.
        walkieRealtime.connect(token)
    }

    /**
     * Plays a short beep before incoming walkie audio when the alert setting is on; any tone
     * generator failure is swallowed so playback still starts.
     */
    private fun playIncomingChirp() {
        if (!_uiState.value.walkieAlertSoundEnabled) return
        runCatching {
            // Volume 90 on the music stream; the beep lasts 200 ms.
            val tg = walkieToneGen ?: ToneGenerator(AudioManager.STREAM_MUSIC, 90).also { walkieToneGen = it }
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 200)
        }
    }

    /**
     * Start of a remote stream. It sets up a fresh player and the decryption key before any chunk
     * of the session is played.
     */
    private fun onWalkieStreamStart(
        channelId: String,
        sessionId: String,
        senderUserId: String,
        keys: Map<String, String>,
    ) {
        val me = _uiState.value.currentUser?.id
        // Our own user, our current transmit session and our last transmit session are all
        // skipped, so the server's echo of our start never opens a player here.
        if (senderUserId == me) return
        if (sessionId == walkieTxSessionId) return
        if (sessionId == walkieLastLocalTxSessionId) return
        // A new session cuts off whatever was playing; only one incoming stream is heard at a
        // time.
        walkiePlayer?.stop()
        playIncomingChirp()
        walkiePlayer = WalkiePcmPlayer(initialGain = _uiState.value.walkiePlaybackGain).also { it.start() }
        walkieCurrentRxSessionId = sessionId
        // keys maps recipient user id to the session key wrapped for that recipient; only our
        // entry is used.
        prepareWalkieRxKey(sessionId, senderUserId, keys)
        armRxWatchdog()
        // A stream on a channel arrives before any channel was chosen; that channel becomes the
        // selected one.
        if (_uiState.value.selectedWalkieChannelId == null) {
            _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channelId)
        }
    }

    /**
     * Clears the old key first, so chunks of the new session are never decrypted with the previous
     * session's key while the new one is being prepared.
     */
    private fun prepareWalkieRxKey(sessionId: String, senderUserId: String, keys: Map<String, String>) {
        walkieRxSessionKey = null
        val me = _uiState.value.currentUser ?: return
        val myId = me.id ?: return
        val wrapped = keys[myId] ?: return
        // With the sender's public key already cached the key is unwrapped at once; otherwise it
        // is fetched from the server in the background.
        val senderPub = walkieMemberKeys[senderUserId]
        if (senderPub != null) {
            walkieRxSessionKey = repository.unwrapWalkieSessionKey(senderPub, sessionId, wrapped)
            return
        }
        val token = _uiState.value.accessToken ?: return
        // Until this fetch completes, encrypted chunks of the session are dropped in
        // onWalkieStreamChunk.
        viewModelScope.launch {
            runCatching {
                val pub = repository.getPublicKey(token, senderUserId).publicKey
                walkieMemberKeys[senderUserId] = pub
                // If another session took over while the key was being fetched, the unwrapped key
                // is not installed, though the fetched public key stays cached.
                if (walkieCurrentRxSessionId == sessionId) {
                    walkieRxSessionKey = repository.unwrapWalkieSessionKey(pub, sessionId, wrapped)
                }
            }
        }
    }

    /**
     * Plays one chunk of a remote stream. A chunk whose session was never started also opens a
     * player, so playback does not depend on receiving the start event.
     */
    private fun onWalkieStreamChunk(channelId: String, sessionId: String, seq: Int, senderUserId: String, payload: String) {
        if (senderUserId == _uiState.value.currentUser?.id) return // my own chunk echoed back
        // Chunks belonging to our own current or last transmit session are ignored.
        if (sessionId != walkieTxSessionId && sessionId != walkieLastLocalTxSessionId) {
            // A chunk of an unknown session resets the player, the key and the received-chunk
            // counter. The key is not prepared here, so PTTENC chunks of such a session are
            // dropped until a start event supplies one.
            if (walkieCurrentRxSessionId != sessionId) {
                // New incoming stream: cut off whatever we were already tuned into and
                // play a short chirp before the incoming audio.
                walkiePlayer?.stop()
                playIncomingChirp()
                walkiePlayer = WalkiePcmPlayer(
                    initialGain = _uiState.value.walkiePlaybackGain
                ).also { it.start() }
                walkieCurrentRxSessionId = sessionId
                walkieRxSessionKey = null
                _uiState.value = _uiState.value.copy(walkieLastRxChunks = 0)
            }
            // PTTENC chunks are decrypted with the session key and their sequence number; PTTPCM
            // chunks carry raw PCM as Base64; any other prefix yields no audio but still counts as
            // received.
            val pcm: ByteArray? = when {
                payload.startsWith("PTTENC:") -> {
                    // Without a key the whole method returns here, so the chunk is neither counted
                    // nor does it rearm the watchdog.
                    val key = walkieRxSessionKey ?: return
                    WalkieCrypto.decryptChunk(key, seq, payload)
                }
                // A malformed Base64 payload turns into null instead of throwing.
                payload.startsWith("PTTPCM:") -> runCatching { Base64.getDecoder().decode(payload.removePrefix("PTTPCM:")) }.getOrNull()
                else -> null
            }
            // Write failures of the player are swallowed; the chunk is still counted below.
            if (pcm != null) runCatching { walkiePlayer?.write(pcm) }
            _uiState.value = _uiState.value.copy(
                walkieLastRxChunks = _uiState.value.walkieLastRxChunks + 1,
                walkieLastRxAtMs = System.currentTimeMillis()
            )
            // Each counted chunk pushes the watchdog deadline another 2500 ms out.
            armRxWatchdog()
        }
    }

    /**
     * Stops and drops the player only for the session currently being played; ends of sessions
     * that were already replaced change nothing.
     */
    private fun onWalkieStreamEnd(channelId: String, sessionId: String, senderUserId: String) {
        // Ends of our own sessions are ignored; only the session currently being received is settled.
        if (sessionId == walkieTxSessionId || sessionId == walkieLastLocalTxSessionId) return
        // Cancelling the watchdog here keeps it from firing later and clearing a newer session.
        if (walkieCurrentRxSessionId == sessionId) {
            walkiePlayer?.stop()
            walkiePlayer = null
            walkieCurrentRxSessionId = null
            walkieRxWatchdogJob?.cancel()
            walkieRxWatchdogJob = null
        }
    }

    /** Safety net: if no chunk arrives for a while, drop the player so it never hangs. */
    private fun armRxWatchdog() {
        // Cancels the previous timer first, so at most one watchdog is pending; if 2500 ms pass
        // with no new chunk, the player is stopped and the session forgotten.
        walkieRxWatchdogJob?.cancel()
        walkieRxWatchdogJob = viewModelScope.launch {
            delay(2500)
            walkiePlayer?.stop()
            walkiePlayer = null
            walkieCurrentRxSessionId = null
        }
    }

    // Signs in, registers this device, loads conversations and OTA info, then starts the background loops.
    suspend fun login() {
        // Any failure in these steps, including those after the state update, sets error
        // and clears loading. Fields already written stay in place.
        runCatching {
            _uiState.value = _uiState.value.copy(error = null, loading = true)
            // Uses the username and password already in the UI state; updateUsername has removed
            // all whitespace from the username.
            val session = repository.login(_uiState.value.username, _uiState.value.password)
            // The device is registered again on every login and its id is used for the key upload
            // and for read receipts.
            val device = repository.registerDevice(session.accessToken)
            val conversationsResponse = repository.syncConversations(session.accessToken)
            val conversations = conversationsResponse.items
            // Uploads this device's E2EE public key when needed and returns the fingerprint that
            // the UI shows.
            val keyFingerprint = repository.ensureE2eePublicKeyUploaded(
                token = session.accessToken,
                deviceId = device.id
            )
            // OTA lookup failure does not block login. The OTA fields stay null and
            // isUpdateAvailable is false.
            val otaManifest = runCatching { repository.getOtaManifest() }.getOrNull()

            // loading is cleared here, before messages, peers and loops are loaded below.
            _uiState.value = _uiState.value.copy(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                currentUser = session.user,
                deviceId = device.id,
                conversations = conversations,
                selectedConversationId = conversations.firstOrNull()?.id,
                detailTitle = buildConversationTitle(conversations.firstOrNull()?.memberUserIds ?: emptyList()),
                otaVersion = otaManifest?.version,
                otaUrl = otaManifest?.apkUrl,
                otaSha256 = otaManifest?.sha256,
                isUpdateAvailable = otaManifest?.version?.let { isVersionGreater(it, "0.2.15-retrust") } ?: false,
                keyFingerprint = keyFingerprint,
                loading = false
            )
            // Persists the new selection right away so a restart reopens the first conversation.
            persistRuntimeState()
            hydrateAliases(conversations)
            // Saving tokens, user and device lets restoreSessionIfAvailable resume this session
            // after a restart.
            sessionCoordinator.save(session.accessToken, session.refreshToken, session.user, device.id)
            rebuildConversationItems()
            // Messages, handshake state and safety code are loaded only for the first
            // conversation, the one selected above.
            _uiState.value.selectedConversationId?.let { conversationId ->
                loadMessages(conversationId)
                refreshHandshakeStatus(conversationId)
                refreshSafetyCode(conversationId)
            }
            refreshVerifiedPeers()
            refreshPendingQueueCount()
            // Loads channels, picks one and joins and subscribes to it before the socket is forced
            // to connect below.
            syncWalkieChannels(session.accessToken)
            requestWalkieConnect(session.accessToken, force = true)
            // All three loops return at once if already running, so a second login does not start
            // duplicates.
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }.onFailure { throwable ->
            _uiState.value = _uiState.value.copy(error = throwable.message ?: "Error de login", loading = false)
        }
    }

    /**
     * Crea una conversación con el contacto indicado en newMemberUserId,
     * sincroniza la lista de conversaciones y abre la última creada.
     */
    suspend fun createConversation() {
        // Without a token nothing happens and no error is shown.
        val token = _uiState.value.accessToken ?: return
        runCatching {
            _uiState.value = _uiState.value.copy(
                loading = true,
                error = null
            )
            repository.createConversation(token, _uiState.value.newMemberUserId)
            val sync = repository.syncConversations(token)
            // The last item of the freshly synced list is taken as the new conversation; an empty
            // list leaves nothing selected and the default title.
            val created = sync.items.lastOrNull()
            val createdId = created?.id
            _uiState.value = _uiState.value.copy(
                loading = false,
                conversations = sync.items,
                selectedConversationId = createdId,
                detailTitle = buildConversationTitle(created?.memberUserIds ?: emptyList())
            )
            // Selection is persisted before the message load so a restart opens the new
            // conversation even if loading fails.
            persistRuntimeState()
            rebuildConversationItems()
            if (createdId != null) loadMessages(createdId)
            if (createdId != null) refreshSafetyCode(createdId)
        }.onFailure { e ->
            val detail = when (e) {
                is HttpException -> when (e.code()) {
                    // 404 and 409 get dedicated texts; any other HTTP status shows its code, and
                    // non-HTTP failures show their message.
                    404 -> "No encontre ese contacto. Usa su usuario o ID correcto"
                    409 -> "El contacto aun no esta listo para conexion segura"
                    else -> "No se pudo crear el chat (" + e.code() + ")"
                }
                else -> e.message ?: "Error creando conversacion"
            }
            _uiState.value = _uiState.value.copy(loading = false, error = detail)
        }
    }

    /**
     * Sends the draft, optionally prefixed with the reply preview. A recoverable failure saves the
     * text to the pending queue, which the live sync loop flushes later.
     */
    suspend fun sendMessage() {
        val token = _uiState.value.accessToken ?: return
        val conversationId = _uiState.value.selectedConversationId ?: return
        val typedText = _uiState.value.draftMessage
        val replyPreview = _uiState.value.replyToMessagePreview
        if (typedText.isBlank()) return
        // Created once per send; the same id is passed to every retry and to the queue, so a
        // queued copy keeps the id of the first attempt.
        val clientMessageId = UUID.randomUUID().toString()
        try {
            // The draft and reply preview are cleared before sending, so the input is empty even
            // while the request is in flight.
            _uiState.value = _uiState.value.copy(
                loading = true,
                draftMessage = "",
                replyToMessagePreview = null,
                error = null
            )
            // Example: reply preview "see you" and text "ok" give the payload "[reply] see you"
            // followed by a newline and "ok".
            val payload = if (replyPreview != null) {
                "[reply] $replyPreview\n$typedText"
            } else {
                typedText
            }
            // Up to three attempts for recoverable errors; any other error reaches the catch block
            // below on the first failure.
            sendMessageWithRetry(
                token = token,
                conversationId = conversationId,
                payload = payload,
                clientMessageId = clientMessageId
            )
            // Diagnostics are best-effort; failures are ignored.
            runCatching {
                repository.postClientDiagnostics(
                    token = token,
                    event = "send_ok",
                    details = mapOf(
                        "conversationId" to conversationId.takeLast(8),
                        "queue" to _uiState.value.pendingQueueCount
                    )
                )
            }
            // preferCache leaves the message list alone if the user switched conversations during
            // the send.
            loadMessages(conversationId, preferCache = true)
            _uiState.value = _uiState.value.copy(
                loading = false,
                draftMessage = "",
                replyToMessagePreview = null
            )
        } catch (error: Throwable) {
            // Missing E2EE keys, a 409 and any unknown HTTP status queue the original text and
            // reply preview; network and other errors queue it too. 413 and 429 only show an
            // error.
            when {
                error is E2eeService.E2eeUnavailable -> {
                    queuePendingMessage(
                        conversationId = conversationId,
                        draft = typedText,
                        replyPreview = replyPreview,
                        clientMessageId = clientMessageId
                    )
                    runCatching { refreshHandshakeStatus(conversationId) }
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = "Cifrado no disponible aun. Mensaje guardado y se enviara seguro automatico"
                    )
                }
                error is HttpException -> {
                    when (error.code()) {
                        // A 409 also refreshes the handshake status so the UI can show which peer
                        // keys are pending.
                        409 -> {
                            queuePendingMessage(
                                conversationId = conversationId,
                                draft = typedText,
                                replyPreview = replyPreview,
                                clientMessageId = clientMessageId
                            )
                            runCatching { refreshHandshakeStatus(conversationId) }
                            runCatching {
                                repository.postClientDiagnostics(
                                    token = token,
                                    event = "send_queued_409",
                                    details = mapOf("conversationId" to conversationId.takeLast(8))
                                )
                            }
                            _uiState.value = _uiState.value.copy(
                                loading = false,
                                error = "Contacto no disponible aun. Mensaje guardado y se enviara automatico"
                            )
                        }
                        // The message is not queued here; the draft was already cleared above.
                        413 -> {
                            _uiState.value = _uiState.value.copy(
                                loading = false,
                                error = "Mensaje demasiado largo"
                            )
                        }
                        429 -> {
                            _uiState.value = _uiState.value.copy(
                                loading = false,
                                error = "Demasiados envios seguidos. Espera unos segundos"
                            )
                        }
                        else -> {
                            // The queued message is resent by flushPendingMessages; the error text
                            // shows the status code.
                            queuePendingMessage(
                                conversationId = conversationId,
                                draft = typedText,
                                replyPreview = replyPreview,
                                clientMessageId = clientMessageId
                            )
                            _uiState.value = _uiState.value.copy(
                                loading = false,
                                error = "Reintentando envio automatico (${error.code()})"
                            )
                        }
                    }
                }
                else -> {
                    // Anything that is neither HTTP nor an E2EE error is treated as lost
                    // connectivity.
                    queuePendingMessage(
                        conversationId = conversationId,
                        draft = typedText,
                        replyPreview = replyPreview,
                        clientMessageId = clientMessageId
                    )
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = "Sin conexion. Mensaje guardado y se enviara automatico"
                    )
                }
            }
        }
    }

    /**
     * Adds a message to the local outgoing queue and updates the visible queue count. It runs in
     * its own coroutine, so it returns before the message is stored.
     */
    private fun queuePendingMessage(
        conversationId: String,
        draft: String,
        replyPreview: String?,
        clientMessageId: String = UUID.randomUUID().toString()
    ) {
        // Blank drafts are never queued.
        if (draft.isBlank()) return
        // Same reply prefix format as sendMessage, so a flushed message reads the same as a direct
        // one.
        val payload = if (replyPreview != null) "[reply] $replyPreview\n$draft" else draft
        // The enqueue is not wrapped in runCatching, so a storage failure ends this coroutine
        // before the count refresh.
        viewModelScope.launch {
            repository.enqueuePendingMessage(
                conversationId = conversationId,
                payload = payload,
                id = clientMessageId
            )
            refreshPendingQueueCount()
        }
    }

    /**
     * Sends one encrypted message with up to three attempts. Between recoverable failures it tries
     * to auto-verify peer keys, refreshes the handshake status and re-syncs conversations, so the
     * next attempt can find usable keys.
     */
    private suspend fun sendMessageWithRetry(
        token: String,
        conversationId: String,
        payload: String,
        clientMessageId: String
    ) {
        // Encryption needs the sender's user id; without a signed-in user it throws before any
        // attempt.
        val currentUser = _uiState.value.currentUser
        val senderUserId = currentUser?.id
            ?: throw IllegalStateException("Sin usuario activo para cifrar")
        var lastError: Throwable? = null
        // Only the position in this list matters for the wait: three attempts, with pauses of 700
        // ms and then 1500 ms between them.
        val backoffDelaysMs = listOf(700L, 1500L, 2500L)

        // deviceId is read again on each attempt in case a restore or login replaced it meanwhile.
        backoffDelaysMs.forEachIndexed { index, waitMs ->
            val currentDeviceId = _uiState.value.deviceId
            try {
                repository.sendMessage(
                    token = token,
                    conversationId = conversationId,
                    senderDeviceId = currentDeviceId,
                    senderUserId = senderUserId,
                    plainText = payload,
                    clientMessageId = clientMessageId
                )
                return
            } catch (e: Throwable) {
                // Only a 409 conflict or missing E2EE keys are worth another attempt
                val recoverable = (e is HttpException && e.code() == 409) ||
                    e is E2eeService.E2eeUnavailable
                // Any other error, for example a 413 or a network failure, leaves the loop at once
                // and goes to the caller.
                if (!recoverable) throw e

                // Every failure in auto-verification counts as zero verified peers instead of
                // aborting the retry.
                val verifiedCount = runCatching {
                    tryAutoVerifyPeersForConversation(token, conversationId)
                }.getOrDefault(0)
                if (verifiedCount > 0) {
                    runCatching {
                        repository.postClientDiagnostics(
                            token,
                            "auto_verify_on_409",
                            mapOf(
                                "conversationId" to conversationId.takeLast(8),
                                "count" to verifiedCount
                            )
                        )
                    }
                }
                // Each recovery step is wrapped separately so one failing does not skip the
                // others.
                runCatching { refreshHandshakeStatus(conversationId) }
                // Re-syncing conversations picks up membership changes that may have caused the
                // 409.
                runCatching {
                    val envelope = repository.syncConversations(token)
                    _uiState.value = _uiState.value.copy(conversations = envelope.items)
                    rebuildConversationItems()
                }
                lastError = e
            }

            // No wait after the last attempt; the method throws straight away.
            if (index < backoffDelaysMs.lastIndex) {
                delay(waitMs)
            }
        }

        // lastError always holds the last recoverable error here, since non-recoverable ones were
        // thrown inside the loop.
        throw lastError ?: IllegalStateException("No se pudo enviar mensaje seguro")
    }

    // Verifies every peer key of the conversation that is not yet in the verified list
    // and returns how many verifications succeeded.
    private suspend fun tryAutoVerifyPeersForConversation(token: String, conversationId: String): Int {
        // A failed status call means nothing can be verified, so 0 is returned.
        val status = runCatching {
            repository.getHandshakeStatus(token = token, conversationId = conversationId)
        }.getOrNull() ?: return 0

        // No peer keys published yet means nothing to verify.
        if (status.peerKeys.isEmpty()) return 0

        // If the verified list cannot be loaded, every peer key is treated as unverified and
        // verification is attempted for each.
        val verifiedPeerIds = runCatching {
            repository.listVerifiedPeers(token).items.map { it.peerUserId }.toSet()
        }.getOrDefault(emptySet())

        var newlyVerified = 0
        status.peerKeys.forEach { peerKey ->
            if (peerKey.userId in verifiedPeerIds) return@forEach
            // A failed verification is not counted and does not stop the loop over the remaining
            // peers.
            val verified = runCatching {
                repository.verifyPeerFingerprint(
                    token = token,
                    peerUserId = peerKey.userId,
                    fingerprint = peerKey.fingerprint
                )
            }.isSuccess
            if (verified) newlyVerified += 1
        }
        return newlyVerified
    }

    /**
     * Sends a recorded push-to-talk clip as an ordinary encrypted chat message, packaged as a
     * PTTv2 payload. Unlike sendMessage there is no retry and nothing is queued on failure.
     */
    suspend fun sendPttAudio(
        audioBytes: ByteArray,
        durationMs: Long = 0L,
        codec: String = "aac",
        sampleRate: Int = 16_000,
        bitRate: Int = 32_000
    ) {
        // The walkie target conversation wins over the selected one; with neither set, nothing is
        // sent.
        val targetId = _uiState.value.walkieTargetConversationId ?: _uiState.value.selectedConversationId ?: return
        val token = _uiState.value.accessToken ?: return
        if (audioBytes.isEmpty()) return
        runCatching {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            val audioBase64 = Base64.getEncoder().encodeToString(audioBytes)
            // The SHA-256 of the raw audio is joined per byte with ByteHexFormatter and stored in
            // the metadata as checksum.
            val checksum = MessageDigest.getInstance("SHA-256")
                .digest(audioBytes)
                .joinToString("", transform = ByteHexFormatter)
            val metadataJson = JSONObject().apply {
                put("v", 2)
                put("codec", codec)
                put("mime", "audio/mp4")
                put("durationMs", durationMs)
                put("sampleRate", sampleRate)
                put("bitRate", bitRate)
                put("checksum", checksum)
            }
            // Layout: the PTTv2 prefix, the metadata JSON, then ";base64," and the Base64 audio.
            // The notification loop recognizes these messages by the PTTv2 prefix.
            val payload = "PTTv2:$metadataJson;base64,$audioBase64"
            val user = _uiState.value.currentUser?.id
            checkNotNull(user) { "Sin usuario activo para cifrar" }
            val deviceId = _uiState.value.deviceId
            // No clientMessageId is passed here, unlike text sends.
            repository.sendMessage(
                token = token,
                conversationId = targetId,
                senderDeviceId = deviceId,
                senderUserId = user,
                plainText = payload
            )
            // Refreshes the list only when the target conversation is also the selected one,
            // because of preferCache.
            loadMessages(conversationId = targetId, preferCache = true)
            _uiState.value = _uiState.value.copy(loading = false)
        }.onFailure { throwable ->
            val errorMessage = if (throwable is HttpException) {
                when (throwable.code()) {
                    409 -> "No se puede enviar audio aun: verifica seguridad del chat"
                    413 -> "Audio demasiado largo. Intenta un mensaje mas corto"
                    429 -> "Demasiados envios seguidos. Espera unos segundos"
                    else -> "Error enviando audio PTT (${throwable.code()})"
                }
            } else {
                throwable.message ?: "Error enviando audio PTT"
            }
            _uiState.value = _uiState.value.copy(loading = false, error = errorMessage)
        }
    }

    /**
     * Loads the public keys of all members of a channel in the background; transmission is blocked
     * until this succeeds for the selected channel.
     */
    private fun refreshWalkieMemberKeys(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        viewModelScope.launch {
            runCatching { repository.getWalkieChannelKeys(token, channelId) }
                .onSuccess { response ->
                    walkieMemberKeys.clear()
                    // The map is cleared first on success, so keys of members of the previous
                    // channel are dropped; on failure the old keys and channel marker stay.
                    response.members.forEach { member ->
                        walkieMemberKeys[member.userId] = member.publicKey
                    }
                    // Setting the marker last means startWalkieTransmission only sees the channel
                    // as ready after the whole key map is filled.
                    walkieMemberKeysChannelId = channelId
                }
        }
    }

    /**
     * Starts a live encrypted transmission on the selected channel and returns its session id, or
     * null with an error message when the path is not ready. Each null case starts the missing
     * preparation, so a retry a moment later can succeed.
     */
    fun startWalkieTransmission(): String? {
        val accessToken = _uiState.value.accessToken
        if (accessToken.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(error = "Inicia sesion para usar walkie")
            return null
        }
        // Without a socket it triggers a throttled connect and subscribe and asks the user to
        // wait.
        if (!_uiState.value.walkieRealtimeConnected) {
            warmupWalkiePath("ptt_start_no_ws")
            _uiState.value = _uiState.value.copy(error = "Walkie inicializando... espera 1 segundo")
            return null
        }
        val channelId = _uiState.value.selectedWalkieChannelId
        if (channelId.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(error = "Selecciona un canal walkie")
            return null
        }
        // Subscription must be acknowledged for this exact channel, not just requested.
        if (_uiState.value.walkieSubscribedChannelId != channelId) {
            warmupWalkiePath("ptt_start_not_ready")
            _uiState.value = _uiState.value.copy(error = "Preparando canal walkie... un segundo")
            return null
        }
        // Member keys of another channel, or none at all, start a key reload and defer the
        // transmission.
        if (walkieMemberKeysChannelId != channelId) {
            refreshWalkieMemberKeys(channelId)
            _uiState.value = _uiState.value.copy(error = "Preparando cifrado del canal... un segundo")
            return null
        }
        // The id is stored as both current and last local session before sending the start, so the
        // server's echo of this start is ignored by onWalkieStreamStart.
        val sid = UUID.randomUUID().toString()
        walkieTxSessionId = sid
        walkieLastLocalTxSessionId = sid
        walkieTxSeq = 0
        // A fresh random key per session; only wrapped copies of it leave the device.
        val key = WalkieCrypto.newSessionKey()
        walkieTxSessionKey = key
        // Our own user id is excluded from the recipients below; members whose wrapping fails get
        // no key and cannot decrypt this session.
        val me = _uiState.value.currentUser?.id
        // Wrap the session key for every other channel member; members whose wrap fails are skipped.
        val wrappedKeys = walkieMemberKeys
            .filterKeys { it != me }
            .mapNotNull { (uid, peerPub) ->
                runCatching { repository.wrapWalkieSessionKey(uid, peerPub, sid, key) }
                    .onSuccess { return@mapNotNull uid to it }
                null
            }
            .toMap()
        // A false result means the start could not be handed to the socket; the session is
        // abandoned and a diagnostic is sent.
        val okStart = walkieRealtime.sendPttStart(channelId, sid, wrappedKeys)
        if (!okStart) {
            _uiState.value = _uiState.value.copy(error = "Walkie no conectado")
            // The session key and last local id stay set, but sendWalkieChunk checks
            // walkieTxSessionId first and so sends nothing.
            walkieTxSessionId = null
            viewModelScope.launch {
                runCatching {
                    repository.postClientDiagnostics(
                        token = accessToken,
                        event = "walkie_tx_start_fail",
                        details = mapOf("channelId" to channelId.takeLast(8), "reason" to "send_false")
                    )
                }
            }
            return null
        }
        viewModelScope.launch {
            runCatching {
                repository.postClientDiagnostics(
                    token = accessToken,
                    event = "walkie_tx_start_ok",
                    details = mapOf("channelId" to channelId.takeLast(8), "sessionId" to sid.takeLast(8))
                )
            }
        }
        // Resets the transmit counters shown in the UI and in the lab report.
        _uiState.value = _uiState.value.copy(
            walkieLastError = null,
            walkieLastTxChunks = 0,
            walkieLastTxAtMs = System.currentTimeMillis()
        )
        return sid
    }

    /**
     * Encrypts and sends one PCM chunk of the active transmission; it silently drops chunks when
     * no channel, session or key is set.
     */
    fun sendWalkieChunk(pcmBytes: ByteArray) {
        val channelId = _uiState.value.selectedWalkieChannelId ?: return
        val sid = walkieTxSessionId ?: return
        if (pcmBytes.isEmpty()) return
        val key = walkieTxSessionKey ?: return
        // The current sequence number goes into encryption; the receiver passes the same number to
        // decryptChunk.
        val payload = WalkieCrypto.encryptChunk(key, walkieTxSeq, pcmBytes)
        val queued = walkieRealtime.sendPttChunk(channelId, sid, walkieTxSeq, payload)
        // Incremented even when the socket does not queue the chunk, so numbers stay tied to chunk
        // order and a dropped chunk leaves a gap.
        walkieTxSeq += 1
        // Only queued chunks are counted in walkieLastTxChunks.
        if (queued) {
            val nextCount = _uiState.value.walkieLastTxChunks + 1
            _uiState.value = _uiState.value.copy(
                walkieLastTxChunks = nextCount,
                walkieLastTxAtMs = System.currentTimeMillis()
            )
        }
    }

    /**
     * Ends the active transmission and clears its key and counter; without a selected channel or
     * an active session it does nothing.
     */
    fun endWalkieTransmission() {
        val channelId = _uiState.value.selectedWalkieChannelId ?: return
        val sid = walkieTxSessionId ?: return
        walkieRealtime.sendPttEnd(channelId, sid)
        // Keeping the ended id as the last local session lets the stream callbacks ignore late
        // echoes of this session.
        walkieLastLocalTxSessionId = sid
        walkieTxSessionId = null
        walkieTxSessionKey = null
        walkieTxSeq = 0
    }

    // --- LAB Walkie Test (best-effort, NO recurring polling) ---
    suspend fun runLabWalkieTest() {
        // The start time labels the report; the report is persisted so it survives a restart.
        val ts = System.currentTimeMillis()
        val accessToken = _uiState.value.accessToken
        val channelId = _uiState.value.selectedWalkieChannelId
        val b = StringBuilder()
        b.appendLine("LAB Walkie $ts")
        var result = "pass"
        var reason = "ok"

        if (accessToken.isNullOrBlank()) {
            b.appendLine("sesion: NO")
            b.appendLine("resultado: FAIL (sin sesion)")
            _uiState.value = _uiState.value.copy(labReport = b.toString())
            persistRuntimeState()
            return
        }

        b.appendLine("sesion: OK")

        // A channel list failure ends the test early with a FAIL report; the diagnostic is still
        // attempted.
        val list = runCatching { repository.listWalkieChannels(accessToken).items }.getOrNull()
        if (list == null) {
            result = "fail"
            reason = "list_channels_failed"
            b.appendLine("listar canales: FAIL")
            b.appendLine("resultado: FAIL (no lista canales)")
            // Best-effort breadcrumb (non-fatal).
            runCatching {
                repository.postClientDiagnostics(
                    token = accessToken,
                    event = "lab_walkie_test",
                    details = mapOf("result" to result, "reason" to reason, "channelId" to (channelId?.takeLast(8) ?: "none"))
                )
            }
            _uiState.value = _uiState.value.copy(labReport = b.toString())
            persistRuntimeState()
            return
        }

        b.appendLine("canales: ${list.size}")
        b.appendLine("ws conectado: ${if (_uiState.value.walkieRealtimeConnected) "SI" else "NO"}")
        // A disconnected socket gets one forced connect and a single 800 ms wait before the state
        // is checked again.
        if (!_uiState.value.walkieRealtimeConnected) {
            // Manual reconnect (safe: no loops).
            requestWalkieConnect(token = accessToken, force = true)
            // Give it a brief head-start; do NOT poll.
            delay(800L)
            b.appendLine("ws reconectado: ${if (_uiState.value.walkieRealtimeConnected) "SI" else "NO"}")
            if (!_uiState.value.walkieRealtimeConnected) {
                result = "fail"
                reason = "ws_not_connected"
            }
        }

        if (channelId.isNullOrBlank()) {
            result = "fail"
            reason = "no_channel_selected"
            b.appendLine("canal: ninguno (selecciona uno)")
        } else {
            // Subscribes directly without the join step of ensureWalkieChannelJoinedAndSubscribe,
            // so a channel the user is not in can report not_joined.
            walkieRealtime.subscribe(channelId)
            // Wait for the subscribe ack or time out.
            val ok = awaitWalkieSubscribeAck(channelId, 1500L)
            // Only the last eight characters of the channel id appear in the report.
            b.appendLine("subscribe: ${channelId.takeLast(8)} ack=${if (ok) "SI" else "NO"}")
            if (!ok) {
                result = "fail"
                // If server returned not_joined, reflect it.
                reason = if ((_uiState.value.walkieLastError ?: "").contains("not_joined")) "not_joined" else "subscribe_timeout"
            }
        }

        // Counters come from the last real transmission and reception, not from this test; "-"
        // marks a missing timestamp.
        b.appendLine("tx ultimo: chunks=${_uiState.value.walkieLastTxChunks} t=${_uiState.value.walkieLastTxAtMs ?: "-"}")
        b.appendLine("rx ultimo: chunks=${_uiState.value.walkieLastRxChunks} t=${_uiState.value.walkieLastRxAtMs ?: "-"}")
        b.appendLine("error ws: ${_uiState.value.walkieLastError ?: "-"}")
        b.appendLine("resultado: ${result.uppercase()} ($reason)")

        // The upload summarizes the same outcome as the text report; a failed upload does not
        // change the report.
        runCatching {
            repository.postClientDiagnostics(
                token = accessToken,
                event = "lab_walkie_test",
                details = mapOf(
                    "channelId" to (channelId?.takeLast(8) ?: "none"),
                    "wsConnected" to _uiState.value.walkieRealtimeConnected,
                    "channels" to list.size,
                    "txChunks" to _uiState.value.walkieLastTxChunks,
                    "rxChunks" to _uiState.value.walkieLastRxChunks,
                    "result" to result,
                    "reason" to reason
                )
            )
        }

        // The report is written to state and persisted on every path that reaches the end.
        _uiState.value = _uiState.value.copy(labReport = b.toString())
        persistRuntimeState()
    }

    // --- Walkie UI (realtime WS) ---
    fun reconnectWalkieRealtime() {
        // Not forced, so the 2.5 s throttle and the connected or in-flight checks apply.
        val token = _uiState.value.accessToken ?: return
        requestWalkieConnect(token = token, force = false)
    }

    /**
     * Joins first if the cached channel list shows this user is not a member, then subscribes.
     */
    fun subscribeWalkieToSelected() {
        val ch = _uiState.value.selectedWalkieChannelId ?: return
        viewModelScope.launch {
            ensureWalkieChannelJoinedAndSubscribe(ch, source = "manual_subscribe")
        }
    }

    // Polls the UI state until the given channel is reported as subscribed, or the timeout elapses.
    private suspend fun awaitWalkieSubscribeAck(channelId: String, timeoutMs: Long): Boolean {
        // Checks every 60 ms; example: with a 1500 ms timeout there are about 25 checks before
        // false is returned.
        return withTimeoutOrNull(timeoutMs) {
            while (isActive) {
                val state = _uiState.value
                if (state.walkieSubscribedChannelId == channelId) return@withTimeoutOrNull true
                // The delay suspends, which lets the timeout cancel the loop.
                delay(60)
            }
            // Reached only if the coroutine stops being active without a match; a timeout returns
            // null, which becomes false below.
            false
        } ?: false
    }

    /**
     * Turns the audit inputs and the current state into one pass or fail check per module; the
     * reason field is what the lab report prints next to each module.
     */
    private fun buildModuleHealthChecks(
        tokenPresent: Boolean,
        handshakeState: String,
        queueAfter: Int,
        convCount: Int
    ): List<ModuleHealthCheck> {
        val state = _uiState.value
        val checks = mutableListOf<ModuleHealthCheck>()

        // A session passes only with a token and a non-blank current user id.
        val sessionOk = tokenPresent && !state.currentUser?.id.isNullOrBlank()
        checks.add(ModuleHealthCheck("session", sessionOk, if (tokenPresent) "token_ok" else "no_token"))

        val chatOk = convCount > 0
        checks.add(ModuleHealthCheck("chat", chatOk, if (convCount > 0) "conversations_ok" else "no_conversations"))

        val queueOk = queueAfter == 0
        checks.add(ModuleHealthCheck("queue", queueOk, if (queueAfter == 0) "empty" else "pending_$queueAfter"))

        // "none" means no conversation was selected or its handshake could not be read; both
        // "ready" and "none" pass.
        val e2eeOk = handshakeState == "ready" || handshakeState == "none"
        checks.add(ModuleHealthCheck("e2ee", e2eeOk, handshakeState))

        val walkieWsOk = state.walkieRealtimeConnected
        checks.add(ModuleHealthCheck("walkie_ws", walkieWsOk, if (walkieWsOk) "connected" else "disconnected"))

        val walkieChannelOk = !state.selectedWalkieChannelId.isNullOrBlank()
        checks.add(ModuleHealthCheck("walkie_channel", walkieChannelOk, if (walkieChannelOk) "selected" else "no_channel_selected"))
        // Subscribe passes only when the acknowledged channel is the selected one; otherwise the
        // last walkie error, if any, becomes the reason.
        val walkieSubscribeOk = !state.walkieSubscribedChannelId.isNullOrBlank() &&
            state.walkieSubscribedChannelId == state.selectedWalkieChannelId
        checks.add(
            ModuleHealthCheck(
                "walkie_subscribe",
                walkieSubscribeOk,
                if (walkieSubscribeOk) "ack_ok" else (state.walkieLastError ?: "not_subscribed")
            )
        )

        // Background sync passes only when it has succeeded at least once and no error is
        // recorded.
        val bgSyncOk = state.bgSyncLastSuccessAtMs != null && state.bgSyncLastError.isNullOrBlank()
        checks.add(
            ModuleHealthCheck(
                "background_sync",
                bgSyncOk,
                if (bgSyncOk) "ok" else (state.bgSyncLastError ?: "no_success_yet")
            )
        )
        return checks
    }

    /**
     * The created invitation is kept in state until clearInvitation removes it.
     */
    suspend fun generateInvitation() {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            val invitation = repository.generateInvitation(token)
            _uiState.value = _uiState.value.copy(loading = false, generatedInvitation = invitation)
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = e.message ?: "Error generando invitacion"
            )
        }
    }

    /**
     * Uses the code typed into the invite field, which updateInviteCode also persists.
     */
    suspend fun acceptInvitation() = acceptInvitationFromInput(_uiState.value.inviteCode)

    // Joins a conversation from a typed or scanned invite code, then refreshes
    // the conversation list, messages, handshake status and safety code.
    // Any failure is reported through the invitation error in the UI state.
    suspend fun acceptInvitationFromInput(input: String) {
        val accessToken = _uiState.value.accessToken ?: return
        // Accepts either a bare code or text containing a code= query parameter.
        val code = normalizeInviteCode(input)
        if (code.isBlank()) return

        runCatching {
            _uiState.value = _uiState.value.copy(
                loading = true,
                error = null,
            )
            // The accepted conversation becomes the selection even if the following conversation
            // sync does not list it yet.
            val response = repository.acceptInvitation(accessToken, code)
            val items = repository.syncConversations(accessToken).items
            // The draft is cleared because it belonged to the previously selected conversation.
            _uiState.value = _uiState.value.copy(
                conversations = items,
                selectedConversationId = response.id,
                detailTitle = buildConversationTitle(response.memberUserIds),
                draftMessage = "",
                loading = false,
            )
            persistRuntimeState()
            hydrateAliases(items)
            rebuildConversationItems()
            loadMessages(response.id)
            refreshHandshakeStatus(response.id)
            refreshSafetyCode(response.id)
        }.onFailure { e ->
            val message = if (e is HttpException) {
                when (e.code()) {
                    404 -> "Codigo no valido. Verifica o vuelve a escanear"
                    429 -> "Demasiados intentos. Espera unos segundos"
                    409 -> "Este codigo ya se uso o expiro. Genera uno nuevo"
                    410 -> "Invitacion vencida. Solicita otra"
                    else -> "No se pudo unir con ese codigo (${e.code()})"
                }
            } else {
                e.message ?: "Error aceptando invitacion"
            }
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = message,
            )
        }
    }

    // Shows the cached messages first, then syncs with the server, marks incoming messages
    // as read and collects the status of the user's own messages.
    suspend fun loadMessages(conversationId: String, preferCache: Boolean = false) {
        // Without a token neither cache nor server is read.
        val accessToken = _uiState.value.accessToken ?: return

        // preferCache is used by background callers; they must not replace the list when the user
        // is looking at another conversation.
        if (preferCache && _uiState.value.selectedConversationId != conversationId) {
            return
        }

        val selectedConversation = _uiState.value.conversations.firstOrNull { it.id == conversationId }

        // Read before the network call so the catch block can fall back to it.
        val cachedMessages = repository.getCachedMessages(conversationId)
        // Without preferCache an empty cache does not blank the current list; with preferCache the
        // cache always replaces it, even when empty.
        if ((preferCache || cachedMessages.isNotEmpty()) &&
            (!preferCache || _uiState.value.selectedConversationId == conversationId)
        ) {
            _uiState.value = _uiState.value.copy(
                messages = cachedMessages,
                detailTitle = buildConversationTitle(selectedConversation?.memberUserIds ?: emptyList())
            )
        }

        try {
            // A failure here falls to the catch block, which shows the cache and the error.
            val syncedMessages = repository.syncMessages(accessToken, conversationId)
            val deviceId = _uiState.value.deviceId

            // Read receipts need a device id; each one is sent separately and its failure is
            // ignored.
            if (!deviceId.isNullOrBlank()) {
                syncedMessages
                    .filter { it.senderUserId != _uiState.value.currentUser?.id }
                    .forEach { message ->
                        runCatching { repository.markMessageRead(accessToken, message.id, deviceId) }
                    }
            }

            // One status request per own message; only statuses that load are added.
            val outgoingStatuses = mutableMapOf<String, String>()
            syncedMessages
                .filter { it.senderUserId == _uiState.value.currentUser?.id }
                .forEach { message ->
                    val outgoingStatus = runCatching { repository.getMessageStatus(accessToken, message.id).status }.getOrNull()
                    if (outgoingStatus != null) {
                        outgoingStatuses[message.id] = outgoingStatus
                    }
                }

            // Checked again because the user may have switched conversations while the requests
            // above were running.
            if (preferCache && _uiState.value.selectedConversationId != conversationId) {
                return
            }

            // New statuses overwrite older entries with the same message id; statuses of other
            // messages stay.
            _uiState.value = _uiState.value.copy(
                messages = syncedMessages,
                messageStatusById = _uiState.value.messageStatusById + outgoingStatuses,
                detailTitle = buildConversationTitle(selectedConversation?.memberUserIds ?: emptyList())
            )
            rebuildConversationItems()
        } catch (cause: Throwable) {
            if (preferCache && _uiState.value.selectedConversationId != conversationId) {
                return
            }

            // Without preferCache the cached list is shown even if the user changed conversations
            // during the sync.
            _uiState.value = _uiState.value.copy(
                messages = cachedMessages,
                error = cause.message ?: "Error cargando mensajes"
            )
        }
    }

    // Triggers at most one session refresh every 5 seconds.
    private fun handleWalkieAuthFailure() {
        val now = System.currentTimeMillis()
        // Example: failures at t=0, t=3000 and t=6000 refresh at 0 and 6000 only.
        if (now - walkieLastAuthRefreshAtMs < 5_000L) return
        walkieLastAuthRefreshAtMs = now
        viewModelScope.launch { runCatching { refreshSession() } }
    }

        /**
         * Swaps the token pair through the stored session. On failure it starts the auth backoff
         * and shows a retry message; on success it persists the new pair and reconnects walkie if
         * a channel is selected.
         */
        suspend fun refreshSession() {
            val current = _uiState.value.refreshToken ?: return
            // A null result covers network failures, the cooldown, a 429 and an expired session;
            // in the expired case the state was already reset to a fresh AppUiState.
            val response = refreshTokensResilient(current) ?: run {
                markAuthBackoff(AUTH_BACKOFF_MS)
                _uiState.value = _uiState.value.copy(
                    error = "No se pudo renovar sesion ahora. Reintentaremos."
                )
                return
            }
            // A new token ends any pending backoff, so the notification loop resumes polling at
            // once.
            clearAuthBackoff()
            _uiState.value = _uiState.value.copy(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken
            )
            // The user and device are saved from state, so an empty state after an expiry would
            // save nulls there; that case returns above.
            sessionCoordinator.save(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                user = _uiState.value.currentUser,
                deviceId = _uiState.value.deviceId
            )
            // A forced connect makes the socket use the new token even when already connected.
            if (_uiState.value.selectedWalkieChannelId != null) {
                requestWalkieConnect(response.accessToken, force = true)
            }
        }

    // Tries the stored-session refresh up to three times with growing waits. A missing stored
    // session ends the session; a cooldown or HTTP 429 stops retrying at once.
    private suspend fun refreshTokensResilient(clientRefreshToken: String): RefreshResponse? {
        // Three attempts: at once, after 1.2 s, and after another 3 s, about 4.2 s in total before
        // null.
        val waitsMs = listOf(0L, 1_200L, 3_000L)
        for (wait in waitsMs) {
            if (wait > 0) delay(wait)
            val result = runCatching {
                sessionCoordinator.refreshStoredSession()
            }
            // The returns inside onSuccess and onFailure leave the whole function, since
            // runCatching and these handlers are inline.
            result.onSuccess { stored: StoredSession? ->
                if (stored != null) {
                    return RefreshResponse(accessToken = stored.accessToken, refreshToken = stored.refreshToken)
                }
                // No stored session means the server refused the refresh; the socket is closed and
                // the whole state reset to a fresh one with an error.
                runCatching { walkieRealtime.disconnect() }
                _uiState.value = AppUiState(
                    error = "Tu sesi\u00f3n expir\u00f3. Vuelve a iniciar sesi\u00f3n."
                )
                return null
            }.onFailure { error ->
                val isCooldown = error is IllegalStateException && (error.message?.contains("cooldown", ignoreCase = true) == true)
                // A cooldown failure ends the retries at once without any message.
                if (isCooldown) {
                    return null
                }
                // Any other failure, such as a network error, falls through to the next wait.
                if (error is HttpException && error.code() == 429) {
                    _uiState.value = _uiState.value.copy(
                        error = "Servidor ocupado al renovar sesion. Se aplico enfriamiento automatico."
                    )
                    return null
                }
            }
        }
        return null
    }

        /**
         * Both tokens must be present; otherwise the call returns before any loop is stopped or
         * store cleared.
         */
        suspend fun logout() {
            val access = _uiState.value.accessToken ?: return
            val refresh = _uiState.value.refreshToken ?: return
            // A failed server logout does not stop the local cleanup below.
            runCatching { repository.logout(access, refresh) }
            stopSecureNotificationLoop()
            stopLiveSyncLoop()
            stopWalkieKeepAliveLoop()
            walkieRealtime.disconnect()
            sessionCoordinator.clear()
            runtimeStore.clear()
            bgSyncStatusStore.clear()
            // Resetting to a fresh state also clears the username, drafts and walkie settings held
            // in memory.
            _uiState.value = AppUiState()
        }

        /**
         * The remaining loops run in viewModelScope, which the framework cancels when the
         * ViewModel is cleared.
         */
        override fun onCleared() {
            super.onCleared()
            stopWalkieKeepAliveLoop()
            walkieRealtime.disconnect()
        }

    // Restores the stored session: refreshes its tokens, re-syncs conversations and walkie channels,
    // and keeps the local session with the background loops running when a step fails.
    private suspend fun restoreSessionIfAvailable() {
        // Without a stored session nothing happens and the state keeps its defaults.
        val snapshot = sessionCoordinator.load() ?: return
        // The stored values are shown at once with loading on, so the UI does not fall back to the
        // login screen while the refresh runs.
        _uiState.value = _uiState.value.copy(
            accessToken = snapshot.accessToken,
            refreshToken = snapshot.refreshToken,
            currentUser = snapshot.user,
            deviceId = snapshot.deviceId,
            loading = true
        )
        runCatching {
            // Refresh first, because the stored access token may have expired while the app was
            // closed.
            val refreshed = refreshTokensResilient(snapshot.refreshToken)
            if (refreshed == null) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "Sin conexion para restaurar sesion. Se reintentara automaticamente."
                )
                // This return leaves the function, so the loops are not started when the refresh
                // fails; the next foreground or network restore tries again.
                return
            }
            val session = refreshed
            // The stored device id is reused; a new device is registered only when none was
            // stored.
            val preservedDeviceId = snapshot.deviceId ?: repository.registerDevice(session.accessToken).id
            val conversations = repository.syncConversations(session.accessToken).items
            val resolvedDeviceId = preservedDeviceId
            val keyFingerprint = repository.ensureE2eePublicKeyUploaded(session.accessToken, resolvedDeviceId)
            val previousSelectedId = _uiState.value.selectedConversationId
            // Keeps the persisted selection if the conversation still exists, otherwise falls back
            // to the first one.
            val resolvedSelectedId = resolvePersistedConversationId(conversations, previousSelectedId)
            val resolvedWalkieTargetId = resolvePersistedConversationId(
                conversations = conversations,
                preferredId = _uiState.value.walkieTargetConversationId
            )
            _uiState.value = _uiState.value.copy(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                deviceId = resolvedDeviceId,
                keyFingerprint = keyFingerprint,
                conversations = conversations,
                selectedConversationId = resolvedSelectedId,
                walkieTargetConversationId = resolvedWalkieTargetId,
                detailTitle = buildConversationTitle(
                    conversations.firstOrNull { it.id == resolvedSelectedId }?.memberUserIds ?: emptyList()
                )
            )
            // Persists the resolved ids so a stale selection is not restored again.
            persistRuntimeState()
            sessionCoordinator.save(
                session.accessToken,
                session.refreshToken,
                _uiState.value.currentUser,
                resolvedDeviceId
            )
            rebuildConversationItems()
            val selectedConversationId = _uiState.value.selectedConversationId
            if (selectedConversationId != null) {
                loadMessages(selectedConversationId)
                refreshHandshakeStatus(selectedConversationId)
                refreshSafetyCode(selectedConversationId)
            }
            refreshVerifiedPeers()
            refreshPendingQueueCount()
            syncWalkieChannels(session.accessToken)
            // Forced, since the socket was never connected in this process.
            requestWalkieConnect(session.accessToken, true)
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = "Restauracion parcial: seguimos con sesion local (${error.message ?: "sin detalle"})"
            )
            // After a partial failure the loops still start with the local session, so later
            // polling can recover.
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }
    }

    /**
     * Refreshes the session, flushes queued messages and reconnects walkie after connectivity
     * returns.
     */
    fun onNetworkRestored() {
        val token = _uiState.value.accessToken ?: return
        if (token.isBlank()) return
        val now = System.currentTimeMillis()
        // Ignore restore events arriving within 4 seconds of the previous one.
        if (now - lastNetworkRestoreAtMs < 4_000) return
        lastNetworkRestoreAtMs = now
        viewModelScope.launch {
            // Refresh failures are ignored; the flush below uses whatever token is in state
            // afterwards.
            runCatching { refreshSession() }
            val validToken = _uiState.value.accessToken ?: return@launch
            runCatching { flushPendingMessages(validToken) }
            runCatching { refreshPendingQueueCount() }
            // Resetting the failure count makes the next reconnect delay start again at 1.2 s.
            walkieReconnectFailures = 0
            requestWalkieConnect(validToken, force = true)
        }
    }

    /**
     * Refreshes everything visible when the app returns to the foreground.
     */
    fun onAppForeground() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) return
        // The selection is captured before the launch, so the refresh reloads the conversation
        // open at that moment.
        val selected = _uiState.value.selectedConversationId
        viewModelScope.launch {
            runCatching { refreshSession() }
            val active = _uiState.value.accessToken ?: return@launch
            runCatching {
                flushPendingMessages(active)
                val sync = repository.syncConversations(active)
                // The flush and all following steps share one runCatching, so a failure stops the
                // remaining refreshes silently.
                val preservedConversations = keepCachedConversationsIfFetchIsEmpty(sync.items)
                _uiState.value = _uiState.value.copy(
                    conversations = preservedConversations
                )
                hydrateAliases(preservedConversations)
                rebuildConversationItems()
                if (!selected.isNullOrBlank()) {
                    loadMessages(selected, preferCache = true)
                    refreshHandshakeStatus(selected)
                    refreshSafetyCode(selected)
                }
                refreshVerifiedPeers()
                refreshPendingQueueCount()
                syncWalkieChannels(active)
                requestWalkieConnect(active, force = true)
                refreshBackgroundSyncStatus()
            }
        }
        // The loops start right away, before the launched refresh completes; each start returns
        // immediately if its loop is still running.
        startSecureNotificationLoop()
        startLiveSyncLoop()
        startWalkieKeepAliveLoop()
    }

    // Periodically warms up the walkie path while a user is signed in.
    private fun startWalkieKeepAliveLoop() {
        // A running loop is kept, so repeated calls from login, restore and foreground do not
        // stack loops.
        if (walkieKeepAliveJob?.isActive == true) return
        walkieKeepAliveJob = viewModelScope.launch {
            while (isActive) {
                val token = _uiState.value.accessToken
                if (!token.isNullOrBlank()) {
                    // The keepalive source bypasses the warmup throttle, so every tick attempts a
                    // non-forced connect and a resubscribe.
                    warmupWalkiePath("keepalive")
                }
                // The interval is counted from the end of the warmup call, which itself only
                // launches a coroutine.
                delay(18_000)
            }
        }
    }

    private fun stopWalkieKeepAliveLoop() {
        walkieKeepAliveJob?.cancel()
        walkieKeepAliveJob = null
    }

    /**
     * Public entry for the UI to reload the status that background sync writes to the store.
     */
    fun refreshBackgroundSyncStatusNow() {
        refreshBackgroundSyncStatus()
    }

    /**
     * Copies the stored run, success and error values into state without any network call.
     */
    private fun refreshBackgroundSyncStatus() {
        val st = bgSyncStatusStore.load()
        _uiState.value = _uiState.value.copy(
            bgSyncLastRunAtMs = st.lastRunAtMs,
            bgSyncLastSuccessAtMs = st.lastSuccessAtMs,
            bgSyncLastError = st.lastError
        )
    }

    // Background loop that polls for secure notifications and keeps the UI state in step.
    private fun startSecureNotificationLoop() {
        // A running loop is kept, so only one notification loop exists at a time.
        if (notificationJob?.isActive == true) {
            return
        }
        notificationJob = viewModelScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                // During an auth backoff it sleeps in steps of at most 5 s and checks again, so a
                // clearAuthBackoff is noticed within 5 s.
                if (now < authBackoffUntilMs) {
                    delay((authBackoffUntilMs - now).coerceAtMost(5_000L))
                    continue
                }
                val token = _uiState.value.accessToken
                // Without a token it idles in 5 s steps instead of stopping, so a later login is
                // picked up.
                if (token.isNullOrBlank()) {
                    delay(5_000L)
                    continue
                }
                runCatching {
                    // Rate limited internally; example: with 3 s iterations and quick requests,
                    // remote ops run at about 0 s, 9 s and 18 s.
                    processRemoteOps(token)
                    // The cursor in state tells the server which events were already delivered; it
                    // only advances after this iteration's work succeeds.
                    val notifications = repository.pollNotifications(token, _uiState.value.notificationCursor)
                    // Total new events across conversations; zero skips notifications and message
                    // reloads.
                    val eventCount = notifications.events.sumOf { it.count }
                    // The conversation list is refreshed on every iteration, even when there are
                    // no events.
                    val fresh = keepCachedConversationsIfFetchIsEmpty(
                        repository.syncConversations(token).items
                    )
                    _uiState.value = _uiState.value.copy(conversations = fresh)
                    rebuildConversationItems()
                    // One summary notification covers all events; muted conversations are not
                    // checked here.
                    if (eventCount > 0) {
                        secureNotifier.notifyNewEvents(eventCount)
                        // Walkie: when the peer has sent a new PTT packet, a system notification
                        // goes out right away.
                        for (event in notifications.events) {
                            // A failure in one conversation does not stop the others
                            runCatching {
                                // Pulls the event's conversation to look for a new PTT message
                                // from someone else.
                                val remoteMessages = repository.syncMessages(token, event.conversationId)
                                // Walks the list in reverse order and stops at the first PTT
                                // message from another user, so at most one message per
                                // conversation is considered each time.
                                for (message in remoteMessages.asReversed()) {
                                    val currentUserId = _uiState.value.currentUser?.id
                                    if (message.senderUserId == currentUserId) continue
                                    // Both PTTv1 and PTTv2 payloads count; sendPttAudio only
                                    // produces PTTv2.
                                    if (!message.ciphertext.startsWith("PTTv1:") && !message.ciphertext.startsWith("PTTv2:")) continue

                                    // Only the peer's newest PTT packet counts
                                    if (!notifiedPttMessageIds.contains(message.id)) {
                                        secureNotifier.notifyIncomingPtt()
                                        notifiedPttMessageIds.add(message.id)
                                        // Auto-play: the payload goes to the UI in pendingAutoPlayPttPayload.
                                        if (_uiState.value.walkieAutoPlayEnabled) {
                                            // The UI plays this payload and then calls
                                            // consumePendingAutoPlayPtt to clear it.
                                            _uiState.value = _uiState.value.copy(pendingAutoPlayPttPayload = message.ciphertext)
                                        }

                                        // Trims the tracking set (the oldest go first when it grows too large)
                                        while (notifiedPttMessageIds.size > 80) {
                                            // Example: with 81 ids the single oldest is removed
                                            // and 80 remain.
                                            val oldest = notifiedPttMessageIds.firstOrNull() ?: break
                                            notifiedPttMessageIds.remove(oldest)
                                        }
                                    }
                                    // Reached for the first matching message whether or not it was
                                    // notified before, so older PTT messages are never notified.
                                    break
                                }
                            }
                        }

                        // Adds each event count to the conversation's unread total;
                        // selectConversation resets a conversation to zero.
                        val updatedUnread = _uiState.value.unreadByConversation.toMutableMap()
                        notifications.events.forEach { event ->
                            updatedUnread[event.conversationId] = (updatedUnread[event.conversationId] ?: 0) + event.count
                        }
                        // The cursor is stored only here, after all event handling succeeded; a
                        // failure above keeps the old cursor and the same events are fetched
                        // again.
                        _uiState.value = _uiState.value.copy(
                            conversations = fresh,
                            notificationCursor = notifications.cursor,
                            pendingNotifications = eventCount,
                            unreadByConversation = updatedUnread
                        )
                        rebuildConversationItems()
                        val selected = _uiState.value.selectedConversationId
                        if (!selected.isNullOrBlank()) {
                            loadMessages(selected, preferCache = true)
                            refreshSafetyCode(selected)
                        }
                    } else {
                        // Without events the cursor still advances and the pending count drops to
                        // zero.
                        _uiState.value = _uiState.value.copy(
                            notificationCursor = notifications.cursor,
                            pendingNotifications = 0
                        )
                    }
                }.onFailure { error ->
                    if (error is HttpException && error.code() == 401) {
                        // On a 401 the token before the refresh is compared with the one after it;
                        // only an unchanged token starts the 20 s backoff.
                        val stale = _uiState.value.accessToken
                        runCatching { refreshSession() }
                        if (_uiState.value.accessToken == stale) {
                            markAuthBackoff(AUTH_BACKOFF_MS)
                        }
                    }
                }
                // About 3 s between iterations plus the time the work took.
                delay(3_000L)
            }
        }
    }

    private fun stopSecureNotificationLoop() {
        notificationJob?.cancel()
        notificationJob = null
    }

    /**
     * A running loop is kept, so only one live sync loop exists at a time.
     */
    private fun startLiveSyncLoop() {
        if (liveSyncJob?.isActive == true) return

        liveSyncJob = viewModelScope.launch {
            while (isActive) {
                val sessionToken = _uiState.value.accessToken
                val selectedId = _uiState.value.selectedConversationId

                if (sessionToken.isNullOrBlank()) {
                    delay(5000L)
                    continue
                }

                runCatching {
                    // The flush and the reload share one runCatching; a flush failure skips the
                    // reload for this iteration.
                    flushPendingMessages(sessionToken)
                    if (!selectedId.isNullOrBlank()) {
                        // preferCache keeps this reload from touching the list if the user
                        // switches conversations while it runs.
                        loadMessages(selectedId, preferCache = true)
                    }
                }

                // Poll faster while messages are still queued
                val backoff = if (_uiState.value.pendingQueueCount > 0) {
                    // Example: with two queued messages the loop checks again after 1.5 s; with an
                    // empty queue after 4 s.
                    1500L
                } else {
                    4000L
                }
                delay(backoff)
            }
        }
    }

    private fun stopLiveSyncLoop() {
        liveSyncJob?.cancel()
        liveSyncJob = null
    }

    /**
     * Fetches commands the server queued for this device, runs each one and acknowledges it with a
     * short result text.
     */
    private suspend fun processRemoteOps(token: String) {
        val now = System.currentTimeMillis()
        // The timestamp is taken before the device id check, so an early return below still
        // restarts the 8 s window.
        if (now - remoteOpsLastPollAtMs < REMOTE_OPS_POLL_MIN_INTERVAL_MS) return
        remoteOpsLastPollAtMs = now

        // Commands are per device; without a device id nothing is fetched.
        val deviceId = _uiState.value.deviceId ?: return
        // Any fetch failure ends the call; only a 401 also attempts a refresh and possibly the
        // auth backoff.
        val commands = runCatching { repository.fetchClientOpsCommands(token, deviceId) }
            .getOrElse { ex ->
                if (ex is HttpException && ex.code() == 401) {
                    val before = _uiState.value.accessToken
                    runCatching { refreshSession() }
                    // Back off only when the refresh did not yield a new token.
                    if (_uiState.value.accessToken == before) {
                        markAuthBackoff(AUTH_BACKOFF_MS)
                    }
                }
                return
            }
        // An empty command list sends no acknowledgements.
        if (commands.isEmpty()) return

        // Commands run one after another in the order received; each action's failure is swallowed
        // so the result text is still produced and acknowledged.
        commands.forEach { command ->
            val result = when (command.action) {
                "sync_now" -> {
                    runCatching { flushPendingMessages(token) }
                    "sync_now attempted"
                }
                "vpn_reconnect" -> {
                    runCatching { vpnManager.tryAutoReconnect() }
                    "vpn_reconnect attempted connected=${vpnManager.isConnected()}"
                }
                "vpn_disconnect" -> {
                    runCatching { vpnManager.disconnect() }
                    "vpn_disconnect attempted connected=${vpnManager.isConnected()}"
                }
                "refresh_session" -> {
                    runCatching { refreshSession() }
                    "refresh_session attempted"
                }
                "post_diag" -> {
                    val connected = vpnManager.isConnected()
                    val status = vpnManager.status.value
                    runCatching {
                        repository.postClientDiagnostics(
                            token = token,
                            event = "remote_post_diag",
                            details = mapOf(
                                "deviceId" to deviceId,
                                "walkieStatus" to _uiState.value.walkieConnectionStatus,
                                "pendingQueue" to _uiState.value.pendingQueueCount,
                                "vpnConnected" to connected,
                                "vpnStatus" to status
                            )
                        )
                    }
                    "post_diag attempted vpnConnected=$connected vpnStatus=$status"
                }
                else -> "unknown action ignored"
            }
            // Unknown actions are acknowledged too, with a text saying they were ignored; a failed
            // acknowledgement is swallowed.
            runCatching { repository.ackClientOpsCommand(token, command.id, result) }
        }
    }

    /**
     * Example: a call at t=100000 sets the deadline to 120000; a call at t=90000 would give 110000
     * and leave 120000 in place.
     */
    private fun markAuthBackoff(delayMs: Long) {
        val until = System.currentTimeMillis() + delayMs
        if (until > authBackoffUntilMs) authBackoffUntilMs = until
    }

    /**
     * Called after a successful refresh so polling resumes on the next loop check.
     */
    private fun clearAuthBackoff() {
        authBackoffUntilMs = 0L
    }

    // Sends every queued outgoing message; each one is removed from the queue only after it was sent.
    // Diagnostics are best effort and never stop the flush.
    private suspend fun flushPendingMessages(token: String) {
        // Reads the whole queue once; messages queued during the flush wait for the next flush.
        val pending = repository.listPendingMessages()
        if (pending.isEmpty()) return

        runCatching {
            repository.postClientDiagnostics(token, "flush_start", mapOf("count" to pending.size))
        }

        // Messages are sent one by one in queue order, each with the full retry of
        // sendMessageWithRetry and its clientMessageId as the id.
        for (message in pending) {
            val result = runCatching {
                // The stored payload already contains any reply prefix, so it is sent as is.
                sendMessageWithRetry(token, message.conversationId, message.payload, message.id)
            }
            if (result.isSuccess) {
                // A message leaves the queue only after a confirmed send; failed ones stay for the
                // next flush.
                repository.removePendingMessage(message.id)
                refreshPendingQueueCount()
                runCatching {
                    repository.postClientDiagnostics(
                        token,
                        "flush_sent",
                        mapOf(
                            "conversationId" to message.conversationId.takeLast(8),
                            "left" to _uiState.value.pendingQueueCount
                        )
                    )
                }
                // Only the open conversation is reloaded.
                if (_uiState.value.selectedConversationId == message.conversationId) {
                    loadMessages(message.conversationId, preferCache = true)
                }
            } else {
                // The reason is cut to 140 characters before it goes into diagnostics.
                val reason = result.exceptionOrNull()?.message ?: "unknown"
                runCatching {
                    repository.postClientDiagnostics(
                        token,
                        "flush_fail",
                        mapOf(
                            "conversationId" to message.conversationId.takeLast(8),
                            "reason" to reason.take(140)
                        )
                    )
                }
            }
        }
    }

    /**
     * Counts the local queue; the live sync loop uses this count to pick its polling interval.
     */
    private suspend fun refreshPendingQueueCount() {
        val count = repository.listPendingMessages().size
        _uiState.value = _uiState.value.copy(pendingQueueCount = count)
    }

    /**
     * Reloads the walkie channel list, keeps or picks a selection, and joins and subscribes to it.
     * A null token, including the default when signed out, does nothing.
     */
    suspend fun syncWalkieChannels(token: String? = _uiState.value.accessToken) {
        if (token == null) return
        runCatching {
            val items = repository.listWalkieChannels(token).items
            val current = _uiState.value.selectedWalkieChannelId
            // Keep the current channel if it still exists, else prefer a joined one, else the first one.
            val selected = if (!current.isNullOrBlank() && items.any { it.id == current }) {
                current
            } else if (items.firstOrNull { it.joined } != null) {
                items.first { it.joined }.id
            } else {
                items.firstOrNull()?.id
            }
            // The channel list and selection are written together, so the UI never shows a
            // selection missing from the list.
            _uiState.value = _uiState.value.copy(
                walkieChannels = items,
                selectedWalkieChannelId = selected
            )
            // Joining runs only when a channel was selected. An empty list leaves the selection
            // null, and a failure here also sets error.
            selected?.let { ensureWalkieChannelJoinedAndSubscribe(it, "sync_channels") }
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(
                error = e.message ?: "No se pudieron cargar canales walkie"
            )
        }
    }

    /**
     * Creates the channel, joins it and makes it the selected one; blank names are ignored.
     */
    suspend fun createWalkieChannel(name: String) {
        val token = _uiState.value.accessToken ?: return
        if (name.trim().isBlank()) return
        // A failure in any step stops the remaining ones and surfaces its message as error.
        runCatching {
            val channel = repository.createWalkieChannel(token, name)
            repository.joinWalkieChannel(token, channel.id)
            // Selected before the sync, so syncWalkieChannels keeps this channel as long as the
            // server lists it.
            _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channel.id)

            syncWalkieChannels(token)
            // Subscribes again after the sync; success is shown through the error field as an
            // informational message.
            walkieRealtime.subscribe(channel.id)
            _uiState.value = _uiState.value.copy(error = "Canal creado: ${channel.name}")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(error = e.message ?: "No se pudo crear canal walkie")
        }
    }

    /**
     * Joins by id, selects the channel, re-syncs and subscribes; the confirmation is shown through
     * the error field.
     */
    suspend fun joinWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            repository.joinWalkieChannel(token, channelId)
            _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channelId)

            syncWalkieChannels(token)
            walkieRealtime.subscribe(channelId)
            _uiState.value = _uiState.value.copy(error = "Te uniste al canal")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(error = e.message ?: "No se pudo unir al canal")
        }
    }

    /**
     * Leaves the channel on the server and re-syncs, which may select another channel.
     */
    suspend fun leaveWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            repository.leaveWalkieChannel(token, channelId)
            // A channel still selected would be joined again by the sync below.
            if (_uiState.value.selectedWalkieChannelId == channelId) {
                _uiState.value = _uiState.value.copy(selectedWalkieChannelId = null)
            }

            syncWalkieChannels(token)
            _uiState.value = _uiState.value.copy(error = "Saliste del canal")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(error = e.message ?: "No se pudo salir del canal")
        }
    }

    /**
     * Deletes on the server and re-syncs, which may select another channel.
     */
    suspend fun deleteWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            repository.deleteWalkieChannel(token, channelId)
            // Clear the selection if the deleted channel was the selected one.
            if (_uiState.value.selectedWalkieChannelId == channelId) {
                _uiState.value = _uiState.value.copy(selectedWalkieChannelId = null)
            }
            syncWalkieChannels(token)
            _uiState.value = _uiState.value.copy(error = "Canal eliminado")
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(error = error.message ?: "No se pudo eliminar el canal")
        }
    }

    /**
     * Selects the channel at once for the UI, then joins and subscribes in the background.
     */
    fun selectWalkieChannel(channelId: String) {
        if (channelId.isBlank()) return
        _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channelId)
        viewModelScope.launch {
            ensureWalkieChannelJoinedAndSubscribe(channelId = channelId, source = "select_channel")
        }
        // Also starts a throttled connect, in case the socket is down.
        warmupWalkiePath(source = "select_channel")
    }

    /**
     * Brings the socket and the selected channel's subscription up together;
     * startWalkieTransmission calls it when the path is not ready and the keep-alive loop calls it
     * every 18 s.
     */
    private fun warmupWalkiePath(source: String) {
        val token = _uiState.value.accessToken ?: return
        val now = System.currentTimeMillis()
        // KeepAlive should always run. De lo contrario, throttle para evitar spam de accesos.
        if (source != "keepalive" && (now - walkieLastWarmupAtMs) < WALKIE_WARMUP_MIN_INTERVAL_MS) return
        // Example: a warmup at t=5000 blocks non-keepalive warmups until t=6200.
        walkieLastWarmupAtMs = now

        // The connect here is not forced, so it still respects its own 2.5 s throttle and
        // in-flight check.
        viewModelScope.launch {
            requestWalkieConnect(token = token, force = false)
            val selected = _uiState.value.selectedWalkieChannelId
            if (!selected.isNullOrBlank()) {
                ensureWalkieChannelJoinedAndSubscribe(channelId = selected, source = source)
            }
        }
    }

    // Lab diagnostics: checks the pending message queue before and after a flush.
    suspend fun runLabQuickTest() {
        val now = System.currentTimeMillis()
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(error = "LAB $now: inicia sesion para ejecutar pruebas")
            return
        }
        val selectedConversationId = _uiState.value.selectedConversationId
        // The running marker and the result are shown through the error field, not the lab report.
        _uiState.value = _uiState.value.copy(error = "LAB $now: ejecutando...")
        runCatching {
            // Counts the queue before the flush so the result shows how many messages went out.
            val beforePending = repository.listPendingMessages().size
            if (!selectedConversationId.isNullOrBlank()) {
                refreshHandshakeStatus(selectedConversationId)
            }
            // Flushed with the normal retry rules; messages that still fail remain and are counted
            // in afterPending.
            flushPendingMessages(token)
            val afterPending = repository.listPendingMessages().size
            // A failed diagnostics upload does not fail the test.
            runCatching {
                repository.postClientDiagnostics(
                    token,
                    "lab_quick_test",
                    mapOf(
                        "before" to beforePending,
                        "after" to afterPending,
                        "selected" to (selectedConversationId?.takeLast(8) ?: "none"),
                    ),
                )
            }
            _uiState.value = _uiState.value.copy(
                pendingQueueCount = afterPending,
                error = "LAB ${System.currentTimeMillis()}: cola antes=$beforePending, despues=$afterPending",
            )
        }.onFailure {
            _uiState.value = _uiState.value.copy(error = "LAB ${System.currentTimeMillis()} fallo: ${it.message ?: "sin detalle"}")
        }
    }

    /**
     * Like runLabQuickTest without the handshake refresh; a failing flush is not caught here and
     * reaches the caller.
     */
    suspend fun forceFlushNow() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(error = "LAB: inicia sesion para forzar envio")
            return
        }
        // The queue is read before and after the flush to show how many messages left it.
        val before = repository.listPendingMessages().size
        flushPendingMessages(token)
        val after = repository.listPendingMessages().size
        // A failed diagnostics upload is ignored.
        runCatching {
            repository.postClientDiagnostics(token, "lab_force_flush", mapOf("before" to before, "after" to after))
        }
        _uiState.value = _uiState.value.copy(
            pendingQueueCount = after,
            error = "LAB ${System.currentTimeMillis()}: forzar envio antes=$before, despues=$after",
        )
    }

    /**
     * Runs a one-off check of session, chat, queue, E2EE and walkie, auto-verifies unverified
     * peers of the selected conversation, flushes the queue and stores a text report.
     */
    suspend fun runLabFullAudit() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                labReport = "LAB: inicia sesion para auditoria"
            )
            return
        }

        val selected = _uiState.value.selectedConversationId
        val selectedIdSuffix = selected?.takeLast(8) ?: "none"

        // The queue is read twice, once for the count and once for a preview of up to three
        // entries.
        val queueBefore = repository.listPendingMessages().size
        // Each preview entry reads q:, the last six characters of the conversation id, the status
        // and the attempt count.
        val queuePreview = repository.listPendingMessages().take(3).joinToString(",") { item ->
            "q:${item.conversationId.takeLast(6)}:${item.status}:${item.attempts}"
        }

        // If no conversation is selected or the handshake call fails, the status stays "none".
        var handshakeStatus = "none"
        var peerKeyCount = 0
        var autoVerified = 0
        // A failure while listing verified peers ends this block, leaving the counts read so far.
        if (!selected.isNullOrBlank()) {
            runCatching {
                val handshake = repository.getHandshakeStatus(token, selected)
                handshakeStatus = if (handshake.peersReady) "ready" else "pending"
                peerKeyCount = handshake.peerKeyCount

                // Verify every peer key that is not yet in the verified list
                val verifiedPeers = repository.listVerifiedPeers(token).items.map { it.peerUserId }.toSet()
                handshake.peerKeys.forEach { peer ->
                    if (!verifiedPeers.contains(peer.userId)) {
                        runCatching {
                            repository.verifyPeerFingerprint(token, peer.userId, peer.fingerprint)
                            autoVerified += 1
                        }
                    }
                }
            }
        }

        // Flushes after the peer verification, so newly trusted keys can let queued messages go
        // out.
        flushPendingMessages(token)
        val queueAfter = repository.listPendingMessages().size

        // Falls back to the cached conversation count when the sync fails.
        val conversations = runCatching {
            repository.syncConversations(token).items.size
        }.getOrDefault(_uiState.value.conversations.size)

        // The health checks read the rest of their inputs from the current state.
        val checks = buildModuleHealthChecks(
            tokenPresent = !token.isNullOrBlank(),
            handshakeState = handshakeStatus,
            queueAfter = queueAfter,
            convCount = conversations
        )
        // One failed module makes the overall result FAIL.
        val failedModules = checks.filter { !it.ok }
        val overall = if (failedModules.isEmpty()) "PASS" else "FAIL"

        // Each check appears as a line with its module, PASS or FAIL, and the reason in
        // parentheses.
        val report = buildString {
            appendLine("LAB ${System.currentTimeMillis()}")
            appendLine("result=$overall")
            appendLine("chat=$selectedIdSuffix")
            appendLine("handshake=$handshakeStatus peers=$peerKeyCount")
            appendLine("autoVerified=$autoVerified")
            appendLine("cola: $queueBefore -> $queueAfter")
            appendLine("conversaciones=$conversations")
            appendLine("colaConv=$queuePreview")
            appendLine("checks:")
            checks.forEach { check ->
                appendLine("- ${check.module}=${if (check.ok) "PASS" else "FAIL"} (${check.reason})")
            }
        }

        runCatching {
            // The failed module names are joined with commas through ModuleNameFunction.
            repository.postClientDiagnostics(
                token,
                "lab_full_audit",
                mapOf(
                    "result" to overall,
                    "failedCount" to failedModules.size,
                    "failedModules" to failedModules.joinToString(",", transform = ModuleNameFunction),
                    "selected" to selectedIdSuffix,
                    "handshake" to handshakeStatus,
                    "peers" to peerKeyCount,
                    "autoVerified" to autoVerified,
                    "queueBefore" to queueBefore,
                    "queueAfter" to queueAfter,
                    "conversations" to conversations,
                    "queuePreview" to queuePreview
                )
            )
        }

        // The visible queue count is set from the post-flush size, then the report is persisted.
        _uiState.value = _uiState.value.copy(
            pendingQueueCount = queueAfter,
            labReport = report
        )
        persistRuntimeState()
    }

    /**
     * Asks the server to run its chat and walkie end-to-end check and turns the returned steps
     * into a short report.
     */
    suspend fun runLab2EndToEnd() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(labReport = "LAB 2: inicia sesion primero")
            return
        }
        // The placeholder report is shown while the server call runs and is not persisted.
        _uiState.value = _uiState.value.copy(
            labReport = "LAB 2: ejecutando chat + walkie...",
        )
        try {
            val result = repository.runLab2(token)
            // Only the first failed step is reported.
            val failedStep = result.steps.firstOrNull { !it.ok }
            val reportBuilder = StringBuilder()
            reportBuilder.appendLine("LAB 2 ${result.status.uppercase()}")
            reportBuilder.appendLine("inicio=${result.startedAt ?: "-"}")
            reportBuilder.appendLine("fin=${result.finishedAt ?: "-"}")
            reportBuilder.appendLine("pasos=${result.steps.size}")
            // The failure line appears only when a failed step with a non-blank name exists.
            if (!failedStep?.name.isNullOrBlank()) {
                reportBuilder.appendLine("falla=${failedStep?.name} ${failedStep?.detail ?: ""}")
            }
            if (!result.error.isNullOrBlank()) {
                reportBuilder.appendLine("error=${result.error}")
            }
            val finalReport = reportBuilder.toString()
            _uiState.value = _uiState.value.copy(labReport = finalReport)
            // A failed diagnostics upload is swallowed, and the report is persisted either way.
            try {
                repository.postClientDiagnostics(
                    token = token,
                    event = "lab2_mobile_run",
                    details = mapOf(
                        "status" to result.status,
                        "steps" to result.steps.size,
                        "failedStep" to (failedStep?.name ?: "none"),
                    ),
                )
            } catch (_: Throwable) {
                // Best effort.
            }
            persistRuntimeState()
        } catch (t: Throwable) {
            _uiState.value = _uiState.value.copy(
                labReport = "LAB 2 FAIL: ${t.message ?: "sin detalle"}",
            )
            persistRuntimeState()
        }
    }

    fun updateUsername(value: String) {
        // All whitespace is removed, not only at the ends; example: "user 01" becomes "user01".
        _uiState.value = _uiState.value.copy(username = value.filter { !it.isWhitespace() })
    }

    fun updatePassword(value: String) {
        _uiState.value = _uiState.value.copy(password = value)
    }

    fun updateMemberUserId(value: String) {
        _uiState.value = _uiState.value.copy(newMemberUserId = value)
    }

    /**
     * The draft is persisted on every keystroke so a restart keeps it.
     */
    fun updateDraftMessage(value: String) {
        _uiState.value = _uiState.value.copy(draftMessage = value)
        persistRuntimeState()
    }

    fun updateConversationSearchQuery(value: String) {
        _uiState.value = _uiState.value.copy(conversationSearchQuery = value)
    }

    fun setReplyToMessagePreview(value: String?) {
        _uiState.value = _uiState.value.copy(replyToMessagePreview = value)
    }

    /**
     * Persisted so a partly typed code survives a restart.
     */
    fun updateInviteCode(value: String) {
        _uiState.value = _uiState.value.copy(inviteCode = value)
        persistRuntimeState()
    }

    fun clearInvitation() {
        _uiState.value = _uiState.value.copy(generatedInvitation = null)
    }

    fun clearLabReport() {
        _uiState.value = _uiState.value.copy(labReport = null)
        persistRuntimeState()
    }

    fun setLabBackgroundDiagnosticsEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(labBackgroundDiagnosticsEnabled = enabled)
        persistRuntimeState()
    }

    /**
     * The walkie target decides where sendPttAudio posts audio, ahead of the selected
     * conversation.
     */
    fun updateWalkieTargetConversation(conversationId: String) {
        _uiState.value = _uiState.value.copy(walkieTargetConversationId = conversationId)
        persistRuntimeState()
    }

    /**
     * Kept only in state, not persisted.
     */
    fun updateWalkieAutoPlayEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(walkieAutoPlayEnabled = enabled)
    }

    fun updateWalkiePlaybackGain(gain: Float) {
        // Clamped to 1.0 to 6.0; example: 8.0 becomes 6.0 and 0.5 becomes 1.0. A running player
        // gets the new gain at once.
        val clamped = gain.coerceIn(1.0f, 6.0f)
        _uiState.value = _uiState.value.copy(walkiePlaybackGain = clamped)
        walkiePlayer?.setGain(clamped)
        persistRuntimeState()
    }

    fun updateWalkieAlertSoundEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(walkieAlertSoundEnabled = enabled)
        persistRuntimeState()
    }

    /**
     * Skips the copy when there is no error, so collectors see no extra emission.
     */
    fun consumeError() {
        if (_uiState.value.error == null) return
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Called after the UI has taken the auto-play payload, so the same clip is not played twice.
     */
    fun consumePendingAutoPlayPtt() {
        _uiState.value = _uiState.value.copy(pendingAutoPlayPttPayload = null)
    }

    /**
     * Opens a conversation: title, unread reset and persistence happen at once, the list and
     * safety code refresh in the background.
     */
    fun selectConversation(conversationId: String) {
        val conversation = _uiState.value.conversations.firstOrNull { it.id == conversationId }
        // The walkie target is set only if none was set before, so it follows the first opened
        // conversation.
        val targetConversationId = _uiState.value.walkieTargetConversationId ?: conversationId
        // Reading a conversation sets its unread count to zero instead of removing the entry.
        val cleanUnread = _uiState.value.unreadByConversation.toMutableMap().apply {
            put(conversationId, 0)
        }
        _uiState.value = _uiState.value.copy(
            selectedConversationId = conversationId,
            detailTitle = buildConversationTitle(conversation?.memberUserIds.orEmpty()),
            walkieTargetConversationId = targetConversationId,
            unreadByConversation = cleanUnread,
        )
        // Persisted before the background refresh so a restart opens this conversation.
        persistRuntimeState()
        // Messages are not loaded here; the live sync loop loads the selected conversation on its
        // next tick.
        viewModelScope.launch {
            rebuildConversationItems()
            refreshSafetyCode(conversationId)
        }
    }

    /**
     * Saves or clears a local alias for a user and refreshes the title and list with it.
     */
    fun updateContactAlias(userId: String, alias: String) {
        if (userId.isBlank()) {
            return
        }
        // The raw alias goes to the store; the state copy below is trimmed.
        aliasStore.setAlias(userId, alias)
        val updatedAliases = _uiState.value.contactAliases.toMutableMap()
        // A blank alias after trimming removes the entry, so the title falls back to the user id.
        val clean = alias.trim()
        if (clean.isBlank()) {
            updatedAliases.remove(userId)
        } else {
            updatedAliases[userId] = clean
        }

        // The updated map is passed explicitly, because the default argument would read the old
        // aliases from state.
        val selectedConversation = _uiState.value.conversations.firstOrNull {
            it.id == _uiState.value.selectedConversationId
        }
        _uiState.value = _uiState.value.copy(
            contactAliases = updatedAliases,
            detailTitle = buildConversationTitle(
                memberUserIds = selectedConversation?.memberUserIds.orEmpty(),
                aliases = updatedAliases,
            ),
        )
        persistRuntimeState()

        viewModelScope.launch {
            rebuildConversationItems()
        }
    }

    /**
     * Closes the open conversation; with nothing open it does nothing.
     */
    fun navigateBackInsideApp() {
        if (_uiState.value.selectedConversationId == null) {
            return
        }
        _uiState.value = _uiState.value.copy(
            selectedConversationId = null,
            detailTitle = "Selecciona una conversacion",
            messages = emptyList(),
        )
        persistRuntimeState()
    }

    fun hasConversationSelected(): Boolean = _uiState.value.selectedConversationId != null

    /**
     * A failure leaves the previous handshake values in state.
     */
    suspend fun refreshHandshakeStatus(conversationId: String) {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            val status = repository.getHandshakeStatus(token, conversationId)
            _uiState.value = _uiState.value.copy(
                handshakeReady = status.peersReady,
                handshakePeerCount = status.peerKeyCount,
                handshakePeerKeys = status.peerKeys,
            )
        }
    }

    /**
     * A failure clears the code instead of keeping the value of another conversation.
     */
    suspend fun refreshSafetyCode(conversationId: String) {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            val safety = repository.getSafetyCode(token, conversationId)
            _uiState.value = _uiState.value.copy(
                safetyCode = safety.safetyCode,
                safetyQrPayload = safety.qrPayload,
            )
        }.onFailure {
            _uiState.value = _uiState.value.copy(
                safetyCode = null,
                safetyQrPayload = null,
            )
        }
    }

    /**
     * Also rebuilds the list items, since their verified flag depends on this list.
     */
    suspend fun refreshVerifiedPeers() {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            val envelope = repository.listVerifiedPeers(token)
            _uiState.value = _uiState.value.copy(
                verifiedPeerIds = envelope.items.map { it.peerUserId },
            )
            rebuildConversationItems()
        }
    }

    suspend fun verifyPeerFingerprint(
        peerUserId: String,
        fingerprint: String,
    ) {
        // Without an access token the call is a silent no-op: no error is shown and loading is
        // left untouched.
        val token = _uiState.value.accessToken ?: return
        // The fingerprint must be exactly 64 characters; example: a 63-character string is
        // rejected without a request.
        if (peerUserId.isBlank() || fingerprint.length != 64) {
            _uiState.value = _uiState.value.copy(error = "Formato invalido de peer o fingerprint")
            return
        }
        try {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            repository.verifyPeerFingerprint(token, peerUserId, fingerprint)
            refreshVerifiedPeers()
            _uiState.value = _uiState.value.copy(loading = false)
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = e.message ?: "No se pudo verificar fingerprint",
            )
        }
    }

    // Re-trusts the selected peer's current key, then refreshes the handshake,
    // flushes pending messages and reloads the conversation.
    suspend fun reTrustSelectedPeer() {
        val token = _uiState.value.accessToken ?: return
        val conversationId = _uiState.value.selectedConversationId ?: return
        try {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            // false means the peer has no key published yet; a thrown error goes to the catch
            // block.
            val trusted = repository.reTrustPeerKey(token, conversationId)
            if (!trusted) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "El contacto aun no publico su clave. Pidele que abra la app.",
                )
                return
            }
            // Failures of these steps are ignored so the conversation still reloads.
            runCatching { refreshHandshakeStatus(conversationId) }
            runCatching { flushPendingMessages(token) }
            // Loads with preferCache, so nothing is replaced if the user moved to another
            // conversation meanwhile.
            loadMessages(conversationId, true)
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = "Listo: volviste a confiar en el contacto. Reenviando lo pendiente...",
            )
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = e.message ?: "No se pudo volver a confiar",
            )
        }
    }

    // Uploads this device's E2EE public key and stores the returned fingerprint.
    suspend fun rotateE2eeKeys() {
        // Needs both a token and a device id, since the key is uploaded for this device.
        val accessToken = _uiState.value.accessToken ?: return
        val deviceId = _uiState.value.deviceId ?: return
        try {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            val newFingerprint = repository.ensureE2eePublicKeyUploaded(accessToken, deviceId)
            _uiState.value = _uiState.value.copy(loading = false, keyFingerprint = newFingerprint)
            // Refresh the handshake status of the open conversation, if any.
            _uiState.value.selectedConversationId?.let { selectedId ->
                refreshHandshakeStatus(selectedId)
            }
        } catch (e: Throwable) {
            _uiState.value =
                _uiState.value.copy(loading = false, error = e.message ?: "Error rotando llaves E2EE")
        }
    }

    /**
     * Pins are kept only in state; persistRuntimeState does not store them.
     */
    fun togglePinnedConversation(conversationId: String) {
        val updated = _uiState.value.pinnedConversationIds.toMutableSet()
        // add returns false when the id is already present, and then the id is removed instead,
        // which toggles it.
        if (!updated.add(conversationId)) {
            updated.remove(conversationId)
        }
        _uiState.value = _uiState.value.copy(pinnedConversationIds = updated)
        viewModelScope.launch { rebuildConversationItems() }
    }

    /**
     * Same toggle as pinning; mutes are kept only in state.
     */
    fun toggleMutedConversation(conversationId: String) {
        val updated = _uiState.value.mutedConversationIds.toMutableSet()
        if (!updated.add(conversationId)) {
            updated.remove(conversationId)
        }
        _uiState.value = _uiState.value.copy(mutedConversationIds = updated)
        viewModelScope.launch { rebuildConversationItems() }
    }

    /**
     * Builds a title from member ids: "Tu" for the current user, then an alias, then a shortened
     * id; example: a 20-character id becomes its first eight characters followed by "...".
     */
    private fun buildConversationTitle(
        memberUserIds: List<String>,
        aliases: Map<String, String> = _uiState.value.contactAliases
    ): String {
        if (memberUserIds.isEmpty()) return "Selecciona una conversacion"
        val currentUserId = _uiState.value.currentUser?.id

        // Members keep their order from the list; an id of 12 characters or fewer is shown whole.
        return memberUserIds.joinToString(", ") { userId ->
            when {
                userId == currentUserId -> "Tu"
                !aliases[userId].isNullOrBlank() -> aliases[userId].orEmpty()
                userId.length > 12 -> "${userId.take(8)}..."
                else -> userId
            }
        }
    }

    /**
     * Example: "join?code=ABC123&src=qr" gives "ABC123"; text without a code parameter is returned
     * trimmed.
     */
    private fun normalizeInviteCode(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        // Matching ignores case and stops at the next ampersand.
        val extracted = Regex("[?&]code=([^&]+)", RegexOption.IGNORE_CASE)
            .find(trimmed)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        return extracted ?: trimmed
    }

    /**
     * Compares dotted versions number by number; example: "1.10.0" against "1.9.3" is greater
     * because 10 > 9.
     */
    private fun isVersionGreater(remote: String, local: String): Boolean {
        fun parts(v: String): List<Int> {
            return v.split(".").map { part ->
                // Keep only the leading digits of each component (e.g. "11-beta" -> 11)
                val numericPart = part.takeWhile { it.isDigit() }
                numericPart.toIntOrNull() ?: 0
            }
        }

        val r = parts(remote)
        val l = parts(local)
        // Missing components count as zero, so "2.0" and "2.0.0" are equal and the result is
        // false.
        val maxLen = maxOf(r.size, l.size)
        for (i in 0 until maxLen) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            // The first differing component decides; equal versions give false.
            if (rv != lv) return rv > lv
        }
        return false
    }

    /**
     * Rebuilds the conversation list items from conversations, cached last messages, unread
     * counts, pins, mutes and verified peers.
     */
    private suspend fun rebuildConversationItems() {
        val state = _uiState.value
        val items = state.conversations.map { conversation ->
            val latest = repository.getLatestCachedMessage(conversation.id)
            // The current user is excluded, so only other members decide whether the conversation
            // shows as verified.
            val peerIds = conversation.memberUserIds.filter { it != state.currentUser?.id }
            // Verified needs at least one other member and all of them verified; a conversation
            // with only the current user is never verified.
            val isSecure = peerIds.isNotEmpty() && peerIds.all { state.verifiedPeerIds.contains(it) }
            ConversationListItem(
                conversation = conversation,
                lastMessagePreview = latest?.ciphertext,
                lastMessageAt = latest?.createdAt,
                unreadCount = state.unreadByConversation[conversation.id] ?: 0,
                pinned = state.pinnedConversationIds.contains(conversation.id),
                muted = state.mutedConversationIds.contains(conversation.id),
                verified = isSecure
            )
        }

        // Pinned first, then newest first. A conversation without messages sorts by its creation
        // time.
        val sorted = items.sortedWith(
            LastActivityDescendingComparator(PinnedDescendingComparator())
        )
        // Written from the state read at the start of this method plus the list built from it.
        _uiState.value = _uiState.value.copy(conversationItems = sorted)
    }

    /**
     * Adds stored aliases for every other member of the given conversations; existing aliases are
     * kept and none are removed.
     */
    private fun hydrateAliases(conversations: List<ConversationResponse>) {
        val current = _uiState.value.contactAliases.toMutableMap()
        conversations
            .flatMap { it.memberUserIds }
            .distinct()
            .filter { it != _uiState.value.currentUser?.id }
            .forEach { userId ->
                aliasStore.getAlias(userId)?.takeIf { it.isNotBlank() }?.let { alias ->
                    current[userId] = alias
                }
            }
        // One state write after all members are looked up.
        _uiState.value = _uiState.value.copy(contactAliases = current)
    }

    /**
     * Example: preferred id "b" with conversations a and b gives "b"; preferred "z" gives "a"; an
     * empty list gives null.
     */
    private fun resolvePersistedConversationId(
        conversations: List<ConversationResponse>,
        preferredId: String?
    ): String? {
        return when {
            !preferredId.isNullOrBlank() && conversations.any { it.id == preferredId } -> preferredId
            else -> conversations.firstOrNull()?.id
        }
    }

    /**
     * Persists only the fields that init restores; tokens are saved separately through the session
     * coordinator.
     */
    private fun persistRuntimeState() {
        val state = _uiState.value
        runtimeStore.save(
            StoredRuntimeState(
                selectedConversationId = state.selectedConversationId,
                walkieTargetConversationId = state.walkieTargetConversationId,
                draftMessage = state.draftMessage,
                inviteCode = state.inviteCode,
                labReport = state.labReport,
                labBackgroundDiagnosticsEnabled = state.labBackgroundDiagnosticsEnabled,
                walkiePlaybackGain = state.walkiePlaybackGain,
                walkieAlertSoundEnabled = state.walkieAlertSoundEnabled
            )
        )
    }

    /**
     * One row of the full audit: the module name, whether it passed, and the reason printed next
     * to it.
     */
    internal data class ModuleHealthCheck(
        val module: String,
        val ok: Boolean,
        val reason: String
    )
}
