package com.britelor.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.network.NetworkModule
import com.britelor.app.security.SecureNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.LinkedHashSet

class AppViewModel(application: Application) : ViewModel() {

    companion object {
        private const val AUTH_BACKOFF_MS = 20_000L
    }

    private val secureNotifier = SecureNotifier(application.applicationContext)
    /**
     * These are ids already notified for PTT; they prevent repeat notifications across polls.
     */
    private val notifiedPttMessageIds = LinkedHashSet<String>()
    private val _uiState = MutableStateFlow(AppUiState())
    private val repository = BritelorRepository(
        api = NetworkModule.api,
        httpFileClient = NetworkModule.httpFileClient
    )
    private var notificationJob: Job? = null
    private var authBackoffUntilMs = 0L

    // Background loop that polls for secure notifications and keeps the UI state in step.
    private fun startSecureNotificationLoop() {
        // Only one polling loop may run at a time; a second call while the job is active does
        // nothing.
        if (notificationJob?.isActive == true) {
            return
        }
        notificationJob = viewModelScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                if (now < authBackoffUntilMs) {
                    // The wait is capped at 5 s so the backoff is rechecked often. A 20 s backoff
                    // takes four waits.
                    delay((authBackoffUntilMs - now).coerceAtMost(5_000L))
                    continue
                }
                val token = _uiState.value.accessToken
                // Without a token no network call is made and the loop retries after 5 s.
                if (token.isNullOrBlank()) {
                    delay(5_000L)
                    continue
                }
                runCatching {
                    processRemoteOps(token)
                    val notifications = repository.pollNotifications(token, _uiState.value.notificationCursor)
                    val details = notifications.events.sumOf { it.count }
                    val fresh = keepCachedConversationsIfFetchIsEmpty(
                        repository.syncConversations(token).items
                    )
                    _uiState.value = _uiState.value.copy(conversations = fresh)
                    rebuildConversationItems()
                    if (details > 0) {
                        secureNotifier.notifyNewEvents(details)
                        // Speziell für Walkie-Talkie: Wenn ein neues PTT-Paket vom
                        // anderen vorhanden ist, schicken wir sofort eine System-Push.
                        for (event in notifications.events) {
                            // Fehler bei einer Unterhaltung halten die übrigen nicht auf
                            runCatching {
                                val remoteMessages = repository.syncMessages(token, event.conversationId)
                                for (message in remoteMessages.asReversed()) {
                                    val currentUserId = _uiState.value.currentUser?.id
                                    if (message.senderUserId == currentUserId) continue
                                    if (!message.ciphertext.startsWith("PTTv1:") && !message.ciphertext.startsWith("PTTv2:")) continue

                                    // Nur das neueste PTT-Paket des anderen zählt
                                    if (!notifiedPttMessageIds.contains(message.id)) {
                                        secureNotifier.notifyIncomingPtt()
                                        notifiedPttMessageIds.add(message.id)
                                        // AUTOMATISCHE WIEDERGABE: Wir nutzen pttCiphertext im Ui-State.
                                        if (_uiState.value.walkieAutoPlayEnabled) {
                                            _uiState.value = _uiState.value.copy(pttCiphertext = message.ciphertext)
                                        }

                                        // Memory-Cleanup für das Tracking (einfach älteste löschen, wenn zu groß)
                                        while (notifiedPttMessageIds.size > 80) {
                                            // LinkedHashSet keeps insertion order, so the first
                                            // element is the oldest id. Trimming keeps at most 80
                                            // ids.
                                            val oldest = notifiedPttMessageIds.firstOrNull() ?: break
                                            notifiedPttMessageIds.remove(oldest)
                                        }
                                    }
                                    // Only the last qualifying entry from the end of the list is
                                    // considered. The loop stops there even if that id was already
                                    // notified, so older PTT packets never trigger a notification.
                                    break
                                }
                            }
                        }

                        // Counts add up per event. With 2 unread and an event of 3, the
                        // conversation shows 5. Repeated ids also accumulate.
                        val updatedUnread = _uiState.value.unreadByConversation.toMutableMap()
                        notifications.events.forEach { event ->
                            updatedUnread[event.conversationId] = (updatedUnread[event.conversationId] ?: 0) + event.count
                        }
                        _uiState.value = _uiState.value.copy(
                            conversations = fresh,
                            notificationCursor = notifications.cursor,
                            notificationCount = details,
                            unreadByConversation = updatedUnread
                        )
                        rebuildConversationItems()
                        val selected = _uiState.value.selectedConversationId
                        if (!selected.isNullOrBlank()) {
                            loadMessages(selected, preferCache = true)
                            refreshSafetyCode(selected)
                        }
                    } else {
                        // Without events the cursor still advances and the count resets to 0.
                        _uiState.value = _uiState.value.copy(
                            notificationCursor = notifications.cursor,
                            notificationCount = 0
                        )
                    }
                }.onFailure { error ->
                    if (error is HttpException && error.code() == 401) {
                        // The token is captured before the refresh so any change can be detected
                        // afterwards.
                        val stale = _uiState.value.accessToken
                        runCatching { refreshSession() }
                        // Backoff applies only if the refresh left the token unchanged. A failed
                        // refresh is swallowed, so this comparison is the only failure signal.
                        if (_uiState.value.accessToken == stale) {
                            markAuthBackoff(AUTH_BACKOFF_MS)
                        }
                    }
                }
                // This pause follows every pass, including failed ones.
                delay(3_000L)
            }
        }
    }
}
