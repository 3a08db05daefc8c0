/*
 * Builds the walkie screen on top of local state for the new channel name, the delete
 * confirmation, the microphone level, and the transmitting and note-recording flags. Push-to-talk
 * works through press gestures: a press checks the microphone permission, asks the host to start a
 * transmission, and streams microphone chunks through WalkieMicStreamer to onSendWalkieChunk;
 * release or cancellation stops streaming and ends the transmission. A foreground service is
 * started while transmitting or while subscribed to a channel. Voice notes use a separate
 * PttRecorder and are sent as one byte array. Channel management and playback settings are passed
 * to host callbacks, and deletion goes through a confirmation dialog.
 */
package com.britelor.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.britelor.app.background.WalkieForegroundService
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkieMicStreamer

/**
 * The walkie module: channels, realtime connection, live push-to-talk, playback settings and
 * recorded voice notes.
 */
@Composable
internal fun WalkieModule(
    context: Context,
    state: AppUiState,
    onOpenModule: (String) -> Unit,
    walkieConnectionStatus: String,
    onSyncWalkieChannels: () -> Unit,
    onSelectWalkieChannel: (String) -> Unit,
    onCreateWalkieChannel: (String) -> Unit,
    onJoinWalkieChannel: (String) -> Unit,
    onLeaveWalkieChannel: (String) -> Unit,
    onDeleteWalkieChannel: (String) -> Unit,
    onReconnectWalkie: () -> Unit,
    onSubscribeWalkieToSelected: () -> Unit,
    onStartWalkieTransmission: () -> String?,
    onSendWalkieChunk: (ByteArray) -> Unit,
    onEndWalkieTransmission: () -> Unit,
    onWalkiePlaybackGainChange: (Float) -> Unit,
    onWalkieAlertSoundChange: (Boolean) -> Unit,
    onWalkieAutoPlayChange: (Boolean) -> Unit,
    onWalkieTargetConversationChange: (String) -> Unit,
    onSendPttAudio: (ByteArray) -> Unit,
) {
    // Read and written only through getNewChannelName and setNewChannelName.
    val newChannelName = remember { mutableStateOf("") }
    val showDeleteChannelConfirm = remember { mutableStateOf(false) }
    // Written by the single level updater shared by the live streamer and the note recorder, so
    // the bar shows whichever one is active.
    val walkieLevel = remember { mutableFloatStateOf(0f) }
    val transmitting = remember { mutableStateOf(false) }
    val recordingNote = remember { mutableStateOf(false) }
    val walkieSoundsEnabled = remember { WalkieSoundsEnabledInitializer() }
    // Keyed on context, so a new context gives a new recorder.
    val recorder = remember(context) { PttRecorder(context) }
    val levelUpdater = remember { WalkieLevelUpdater(walkieLevel) }
    // Audio chunks go through the forwarder to onSendWalkieChunk, and levels go to the shared
    // updater.
    val micStreamer = remember { WalkieMicStreamer(WalkieChunkForwarder(onSendWalkieChunk), levelUpdater) }
    // The grant result is ignored, so after granting the user has to press again.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Null when no channel id is selected or the selected id is not in the current list.
    val selectedChannel = state.walkieChannels.firstOrNull { it.id == state.selectedWalkieChannelId }

    // The switch follows the stored setting and answers at once when flipped.
    LaunchedEffect(state.walkieAlertSoundEnabled) { walkieSoundsEnabled.value = state.walkieAlertSoundEnabled }
    // Channels are synced once each time the screen enters composition.
    LaunchedEffect(Unit) { onSyncWalkieChannels() }
    // Reruns whenever transmitting or the subscribed channel changes; this effect only starts the
    // service, and the transmitting label takes priority over the listening one.
    LaunchedEffect(transmitting.value, state.walkieSubscribedChannelId) {
        if (transmitting.value || state.walkieSubscribedChannelId != null) {
            // "canal" stands in when the selected channel cannot be found.
            val channelName = selectedChannel?.name ?: "canal"
            WalkieForegroundService.startSafely(
                context, if (transmitting.value) "Transmitiendo en $channelName" else "Escuchando $channelName",
            )
        }
    }
    // Leaving the screen stops live streaming and any note recording; the bytes returned by the
    // recorder are dropped.
    DisposableEffect(micStreamer) { onDispose { micStreamer.stop(); recorder.stopAndReadBytes() } }

    // A lambda, so the permission is checked at each press instead of once per composition.
    val hasMic = { ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED }
    // pointerInput is keyed on Unit and never restarts, so it reads these updated holders to
    // always call the latest callbacks.
    val startTx by rememberUpdatedState(onStartWalkieTransmission)
    val endTx by rememberUpdatedState(onEndWalkieTransmission)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ModuleHeader("Walkie", "Volver a inicio") { onOpenModule("home") }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            AssistChip(onClick = NoOpAction, label = { Text("Estado: $walkieConnectionStatus") })
        }
        state.walkieRealtimeStatusDetail?.let { MutedText(it) }
        state.walkieLastError?.let { Text("Error: $it", color = FidelyRedDark, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onReconnectWalkie) { Text("Reconectar") }
            OutlinedButton(onClick = onSubscribeWalkieToSelected) { Text("Suscribir") }
        }

        SectionHeader("Push-to-talk", selectedChannel?.name ?: "Elige un canal", if (transmitting.value) "TX" else "RX")
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(72.dp)
                .background(if (transmitting.value) FidelyRedDark else FidelyRed, RoundedCornerShape(36.dp))
                .semantics { contentDescription = "Pulsar para hablar"; role = Role.Button }
                .pointerInput(Unit) {
                    detectTapGestures(onPress = {
                        if (!hasMic()) {
                            // A press without permission only requests it and returns, so no
                            // transmission starts and endTx is not called.
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            return@detectTapGestures
                        }
                        val sessionId = startTx()
                        if (sessionId != null) {
                            // A null session id means the host refused to start: nothing streams,
                            // but the finally block below still runs when the press ends.
                            transmitting.value = true
                            micStreamer.start()
                        }
                        // Also ends the transmission when the button leaves the screen mid-press.
                        try {
                            // Returns whether the press ended normally or was cancelled; both
                            // paths reach the cleanup.
                            tryAwaitRelease()
                        } finally {
                            micStreamer.stop()
                            endTx()
                            transmitting.value = false
                        }
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (transmitting.value) "Transmitiendo..." else "Mantener para hablar", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // Passing the level as a lambda lets the indicator read it at draw time.
        LinearProgressIndicator(progress = { walkieLevel.floatValue }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // Each timestamp suffix is added only when that time is known, for example "Enviados: 12 |
        // Recibidos: 0" before anything has been received.
        MutedText(
            "Enviados: ${state.walkieLastTxChunks}" + (state.walkieLastTxAtMs?.let { " (${formatMillis(it)})" } ?: "") +
                " | Recibidos: ${state.walkieLastRxChunks}" + (state.walkieLastRxAtMs?.let { " (${formatMillis(it)})" } ?: ""),
        )

        SectionHeader("Canales", "Toca un canal para elegirlo", state.walkieChannels.size.toString())
        TextButton(onClick = onSyncWalkieChannels, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Sincronizar canales") }
        if (state.walkieChannels.isEmpty()) MutedText("No hay canales.")
        state.walkieChannels.forEach { channel ->
            Row(
                Modifier.fillMaxWidth().clickable { onSelectWalkieChannel(channel.id) }.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection comes from the app state rather than local state, so the host decides
                // which radio button is on.
                RadioButton(selected = channel.id == state.selectedWalkieChannelId, onClick = { onSelectWalkieChannel(channel.id) })
                Column(Modifier.weight(1f)) {
                    Text(channel.name, color = FidelyInk, fontWeight = FontWeight.Bold)
                    Text(
                        "${channel.memberCount} miembros" + (if (channel.joined) " | Unido" else "") +
                            (if (channel.id == state.walkieSubscribedChannelId) " | Suscrito" else ""),
                        color = FidelyMuted, fontSize = 12.sp,
                    )
                }
                // The join button appears only for channels not yet joined.
                if (!channel.joined) TextButton(onClick = { onJoinWalkieChannel(channel.id) }) { Text("Unirse") }
            }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action receives the selected id, which may be null; the button stays disabled
            // until a known channel is selected.
            OutlinedButton(
                onClick = LeaveChannelAction(state.selectedWalkieChannelId, onLeaveWalkieChannel),
                enabled = selectedChannel != null,
            ) { Text("Salir del canal") }
            // Enabled only when the selected channel allows deletion; the action gets that same
            // flag and the confirmation state to set.
            OutlinedButton(
                onClick = DeleteChannelRequestAction(state.selectedWalkieChannelId, selectedChannel?.canDelete == true, showDeleteChannelConfirm),
                enabled = selectedChannel?.canDelete == true,
            ) { Text("Eliminar canal") }
        }
        SecureTextField(
            value = getNewChannelName(newChannelName),
            onValueChange = { setNewChannelName(newChannelName, it) },
            label = "Nombre del canal nuevo",
        )
        // Disabled for an empty or whitespace-only name.
        Button(
            onClick = CreateChannelAction(onCreateWalkieChannel, newChannelName),
            enabled = newChannelName.value.isNotBlank(),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) { Text("Crear canal") }

        // Shows the gain to one decimal using the default locale, so 2.5 appears as "x2.5", or as
        // "x2,5" in a locale with a decimal comma.
        SectionHeader("Reproduccion", "Volumen, alertas y nota de voz", "x" + "%.1f".format(state.walkiePlaybackGain))
        // The slider is controlled by the state's gain, so it moves only when the host writes the
        // new value back.
        Slider(
            value = state.walkiePlaybackGain,
            onValueChange = onWalkiePlaybackGainChange,
            valueRange = 1f..6f,
            modifier = Modifier.padding(horizontal = 16.dp).semantics { contentDescription = "Volumen del walkie" },
        )
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Sonido de alerta", color = FidelyInk, modifier = Modifier.weight(1f))
            // The local flag changes immediately, and the stored setting is updated through the
            // callback; the effect above syncs the flag again whenever the stored value changes.
            Switch(checked = walkieSoundsEnabled.value, onCheckedChange = { enabled ->
                walkieSoundsEnabled.value = enabled
                onWalkieAlertSoundChange(enabled)
            })
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Reproducir notas de voz al llegar", color = FidelyInk, modifier = Modifier.weight(1f))
            // Fully controlled by the state, with no local copy.
            Switch(checked = state.walkieAutoPlayEnabled, onCheckedChange = onWalkieAutoPlayChange)
        }
        MutedText("Conversacion destino de las notas de voz")
        // Each conversation gets a row labelled with its members' friendly names, or "Canal
        // privado" when the joined label is blank, for example when it has no members.
        state.conversationItems.forEach { item ->
            val id = item.conversation.id
            Row(
                Modifier.fillMaxWidth().clickable { onWalkieTargetConversationChange(id) }.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = id == state.walkieTargetConversationId, onClick = { onWalkieTargetConversationChange(id) })
                Text(
                    item.conversation.memberUserIds.joinToString(", ") {
                        friendlyUserLabel(it, state.currentUser?.id, state.contactAliases)
                    }.ifBlank { "Canal privado" },
                    color = FidelyInk,
                )
            }
        }
        Button(
            onClick = {
                if (!recordingNote.value) {
                    if (!hasMic()) {
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        // start returns whether recording began; false leaves the button in its
                        // idle state.
                        recordingNote.value = recorder.start(levelUpdater)
                    }
                } else {
                    // The flag is cleared before the bytes are read, and an empty note is not
                    // sent.
                    recordingNote.value = false
                    val note = recorder.stopAndReadBytes()
                    if (note.data.isNotEmpty()) onSendPttAudio(note.data)
                }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        ) { Text(if (recordingNote.value) "Detener y enviar nota" else "Grabar nota de voz") }
    }

    // Hidden when the selected channel disappears, even if the flag is still true.
    if (showDeleteChannelConfirm.value && selectedChannel != null) {
        // Confirming closes the dialog first, then deletes the channel selected in this
        // composition.
        AlertDialog(
            onDismissRequest = { setShowDeleteChannelConfirm(showDeleteChannelConfirm, false) },
            title = { Text("Eliminar canal") },
            text = { Text("Se eliminara el canal ${selectedChannel.name} para todos sus miembros.") },
            confirmButton = {
                TextButton(onClick = {
                    setShowDeleteChannelConfirm(showDeleteChannelConfirm, false)
                    onDeleteWalkieChannel(selectedChannel.id)
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { setShowDeleteChannelConfirm(showDeleteChannelConfirm, false) }) { Text("Cancelar") }
            },
        )
    }
}
