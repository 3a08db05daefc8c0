package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkieRealtimeClient
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    private val repository: BritelorRepository
) : ViewModel() {

    companion object

    private val _uiState = MutableStateFlow(AppUiState())

    private val walkieRealtime = WalkieRealtimeClient(
        onSignal = { channelId, signal, fromUserId -> handleRealtimeSignal(channelId, signal, fromUserId) },
        onOccupancy = { participants ->
            executeUi("occupancy") {
                val withMedia = participants.map { p ->
                    val parsed = p.mediaState?.let { runCatching { MediaState.valueOf(it) }.getOrNull() }
                    p.copy(parsedMediaState = parsed)
                }
                _uiState.value = _uiState.value.copy(activeChannelParticipants = withMedia)
            }
        }
    )

    suspend fun createWalkieChannel(name: String) {
        // Without an access token these calls return silently and show no message.
        val token = _uiState.value.accessToken ?: return
        if (name.trim().isBlank()) return
        // A failure in any step stops the remaining ones and surfaces its message as infoMessage.
        runCatching {
            val channel = repository.createWalkieChannel(token, name)
            repository.joinWalkieChannel(token, channel.id)
            // The active channel is set before the list sync, so if sync or subscribe then fails
            // it stays set and only the error text replaces the success message.
            _uiState.value = _uiState.value.copy(activeVoiceChannelId = channel.id)

            syncWalkieChannels(token)
            walkieRealtime.subscribe(channel.id)
            _uiState.value = _uiState.value.copy(infoMessage = "Canal creado: ${channel.name}")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(infoMessage = e.message ?: "No se pudo crear canal walkie")
        }
    }

    suspend fun joinWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            repository.joinWalkieChannel(token, channelId)
            _uiState.value = _uiState.value.copy(activeVoiceChannelId = channelId)

            syncWalkieChannels(token)
            walkieRealtime.subscribe(channelId)
            _uiState.value = _uiState.value.copy(infoMessage = "Te uniste al canal")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(infoMessage = e.message ?: "No se pudo unir al canal")
        }
    }

    suspend fun leaveWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            repository.leaveWalkieChannel(token, channelId)

            syncWalkieChannels(token)
            _uiState.value = _uiState.value.copy(infoMessage = "Saliste del canal")
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(infoMessage = e.message ?: "No se pudo salir del canal")
        }
    }

}
