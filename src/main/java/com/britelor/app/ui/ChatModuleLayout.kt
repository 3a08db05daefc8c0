/*
 * Shows either the conversation list or one open conversation, depending on whether
 * state.selectedConversationId is set. Data flows one way: AppUiState fields are rendered, and
 * user actions go out through the callbacks passed in. The exceptions are the remembered local
 * states, which the menu builders, sheets and TrustPanel change directly. In the message list, a
 * header item and TrustPanel come before the messages, and the auto-scroll index depends on that
 * order. TrustPanel keeps its text fields in saveable state so they survive the panel being
 * scrolled out of the lazy list.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState
import com.britelor.app.model.MessageResponse

/**
 * The chat module: the conversation list while nothing is open; with a conversation open its
 * header and menu, trust panel, messages, reply preview and input row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatModuleLayout(
    context: Context,
    state: AppUiState,
    onOpenModule: (String) -> Unit,
    onSelectConversation: (String) -> Unit,
    onTogglePinnedConversation: (String) -> Unit,
    onToggleMutedConversation: (String) -> Unit,
    onConversationSearchChange: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onDraftMessageChange: (String) -> Unit,
    onSendMessage: () -> Unit,
    onSetReplyPreview: (String?) -> Unit,
    onUpdateContactAlias: (String, String) -> Unit,
    onVerifyPeerFingerprint: (String, String) -> Unit,
    onReTrustPeer: () -> Unit,
) {
    val selectedId = state.selectedConversationId
    // With no conversation selected, only the list is built and the function returns, so none of
    // the remembered values below are composed. They are therefore created fresh each time a
    // conversation is opened from the list, but they survive a direct switch from one conversation
    // to another, because none of them is keyed on selectedId.
    if (selectedId == null) {
        Column(Modifier.fillMaxSize()) {
            ModuleHeader("Chats", "Volver a inicio", ChatModuleOpenHome(onOpenModule))
            LazyColumn(Modifier.fillMaxSize().testTag("chat_list")) {
                // The search field is its own item: the builder returns a function, which is then
                // invoked with this LazyItemScope.
                item { HomeScreenConversationSearchItem(state, onConversationSearchChange)(this) }
                // The conversation rows are added by invoking the returned builder on this
                // LazyListScope, using the list that filterConversations derives from state.
                ChatModuleLazyContent(
                    filterConversations(state), state, onSelectConversation,
                    onTogglePinnedConversation, onToggleMutedConversation,
                ).invoke(this)
            }
        }
        return
    }

    // These use plain remember rather than rememberSaveable, so the open menu, alias sheet, alias
    // draft, selected message and hidden ids are all lost on a configuration change.
    val chatMenuExpanded = remember { mutableStateOf(false) }
    val showAliasSheet = remember { mutableStateOf(false) }
    val aliasDraft = remember { mutableStateOf("") }
    val selectedMessage = remember { mutableStateOf<MessageResponse?>(null) }
    // Ids hidden here are filtered out of this screen only; state.messages is untouched, so the
    // messages come back once this state is recreated.
    val hiddenMessageIds = remember { mutableStateOf(emptySet<String>()) }
    val selectedConversation = state.conversationItems.firstOrNull { it.conversation.id == selectedId }
    // Members come from the matching conversation item, then from state.conversations, and
    // otherwise from an empty list, so a conversation missing from both yields no peer.
    val memberIds = selectedConversation?.conversation?.memberUserIds
        ?: state.conversations.firstOrNull { it.id == selectedId }?.memberUserIds.orEmpty()
    // The peer is the first member who is not the current user. With no current user, the first
    // member is taken; a conversation holding only the current user gives null, which hides the
    // alias sheet and shows the contact as unverified.
    val selectedPeerId = memberIds.firstOrNull { it != state.currentUser?.id }
    // Recomputed on every recomposition as state.messages minus the locally hidden ids.
    val visibleMessages = state.messages.filter { it.id !in hiddenMessageIds.value }
    val trustExpanded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The newest message stays in view: items 0 and 1 are the header and the trust panel.
    LaunchedEffect(selectedId, visibleMessages.size) {
        // Keyed on selectedId and the visible count, so it runs when a conversation opens and
        // after every add or hide. With three visible messages and one item per message, the
        // target is index 4: the third message, after the header and the trust panel.
        if (visibleMessages.isNotEmpty()) listState.scrollToItem(visibleMessages.size + 1)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Cerrar conversacion")
            }
            // The title takes all the width the icons leave, so a long title is cut to one line
            // with an ellipsis instead of pushing the buttons off screen.
            Text(
                state.detailTitle, color = FidelyInk, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = ChatModuleCallToast(context)) {
                Icon(Icons.Filled.Call, contentDescription = "Llamada segura")
            }
            Box {
                IconButton(onClick = ChatMenuExpand(chatMenuExpanded)) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Menu del chat")
                }
                // The dropdown is anchored to the Box around the overflow button. Its visibility
                // is the chatMenuExpanded flag, which the button and all item builders share.
                DropdownMenu(expanded = chatMenuExpanded.value, onDismissRequest = ChatMenuDismiss(chatMenuExpanded)) {
                    // The conversation-specific items come first and receive chatMenuExpanded,
                    // aliasDraft and showAliasSheet together with the callbacks; the fixed
                    // navigation items follow.
                    ChatMenuItemsContent(
                        onReTrustPeer, onSetReplyPreview, onDraftMessageChange, onNavigateBack, onOpenModule,
                        chatMenuExpanded, selectedConversation, state, onTogglePinnedConversation,
                        onToggleMutedConversation, selectedPeerId, aliasDraft, showAliasSheet,
                    ).invoke(this)
                    // Each navigation item gets the module opener and the same menu flag.
                    DropdownMenuItem(text = { Text("Ir a inicio") }, onClick = ChatMenuOpenHome(onOpenModule, chatMenuExpanded))
                    DropdownMenuItem(text = { Text("Ir a walkie") }, onClick = ChatMenuOpenWalkie(onOpenModule, chatMenuExpanded))
                    DropdownMenuItem(text = { Text("Ir a vault") }, onClick = ChatMenuOpenVault(onOpenModule, chatMenuExpanded))
                    DropdownMenuItem(text = { Text("Ir a VPN") }, onClick = ChatMenuOpenVpn(onOpenModule, chatMenuExpanded))
                    DropdownMenuItem(text = { Text("Ir a lab") }, onClick = OpenLabModuleMenuItem(onOpenModule, chatMenuExpanded))
                }
            }
        }
        // weight(1f) gives the list all the height not taken by the header row, the reply preview
        // and the input row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("chat_messages"), state = listState) {
            item { HomeScreenMessagesHeaderItem(state)(this) }
            item { TrustPanel(context, state, selectedPeerId, trustExpanded, onVerifyPeerFingerprint, onReTrustPeer) }
            // The placeholder appears whenever filtering leaves nothing, including when every
            // message has been hidden locally.
            if (visibleMessages.isEmpty()) {
                item { MutedText("Sin mensajes todavia.") }
            }
            // An empty string stands for the user id when no current user exists. The builder also
            // receives selectedMessage, the state that opens the message sheet below.
            MessagePanelLazyItems(
                visibleMessages, state.currentUser?.id.orEmpty(), onSetReplyPreview,
                state.messageStatusById, context, selectedMessage,
            ).invoke(this)
        }
        // The quoted-reply row appears only while state holds a reply preview.
        state.replyToMessagePreview?.let { quote -> ReplyPreviewRow(quote, onSetReplyPreview).invoke() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                MessagePanelRow(state.loading, state.draftMessage, onSendMessage, onDraftMessageChange, context)
            }
            // Sending is allowed only when nothing is loading and the draft contains
            // non-whitespace text. The same onSendMessage is also handed to MessagePanelRow.
            IconButton(onClick = onSendMessage, enabled = !state.loading && state.draftMessage.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar mensaje", tint = FidelyRed)
            }
        }
    }

    // The message sheet exists while a message is selected, and dismissing it goes through the
    // clear-selection action. Its content also receives hiddenMessageIds, the set that feeds
    // visibleMessages.
    selectedMessage.value?.let { msg ->
        ModalBottomSheet(onDismissRequest = messagePanelClearSelection(selectedMessage)) {
            MessagePanelSheetContent(onDraftMessageChange, msg, onSetReplyPreview, context, selectedMessage, hiddenMessageIds)
                .invoke(this)
        }
    }
    // The alias sheet needs both the flag and a peer, so a flag set while there is no peer shows
    // nothing.
    if (showAliasSheet.value && selectedPeerId != null) {
        ModalBottomSheet(onDismissRequest = HideAliasSheetAction(showAliasSheet)) {
            with(ChatModuleAliasSheetContent(selectedPeerId, aliasDraft, onUpdateContactAlias, showAliasSheet)) { Content() }
        }
    }
}

/**
 * Queue, handshake and trust of the open conversation in one line; opened, the safety code to copy
 * or share, the manual fingerprint check, and re-trust after the peer's key changed.
 */
@Composable
private fun TrustPanel(
    context: Context,
    state: AppUiState,
    selectedPeerId: String?,
    expanded: MutableState<Boolean>,
    onVerifyPeerFingerprint: (String, String) -> Unit,
    onReTrustPeer: () -> Unit,
) {
    // Saveable, so the fields keep their text while the panel is scrolled out of the list.
    val showManual = rememberSaveable { mutableStateOf(false) }
    // Keyed on selectedPeerId: when the peer changes, the stored value is dropped and the field
    // restarts with the new peer id, or empty when there is none.
    val manualPeerId: MutableState<String> = rememberSaveable(selectedPeerId) { mutableStateOf(selectedPeerId.orEmpty()) }
    // Not keyed, so a typed fingerprint stays in place when the peer changes.
    val manualFingerprint = rememberSaveable { mutableStateOf("") }
    // The contact counts as verified only when a peer exists and its id is in
    // state.verifiedPeerIds.
    val peerVerified = selectedPeerId != null && selectedPeerId in state.verifiedPeerIds
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .background(FidelySurfaceAlt, RoundedCornerShape(14.dp)).padding(vertical = 8.dp),
    ) {
        // Example: with the handshake ready, 2 peer keys and nothing queued, this reads "Cifrado
        // listo (2 claves) | En cola: 0". Without the handshake, the first half shows the waiting
        // text instead.
        MutedText(
            (if (state.handshakeReady) "Cifrado listo (${state.handshakePeerCount} claves)" else "Esperando claves del contacto") +
                " | En cola: ${state.pendingQueueCount}",
        )
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (peerVerified) "Contacto verificado" else "Contacto sin verificar",
                color = if (peerVerified) FidelyInk else FidelyRed, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(if (expanded.value) "Ocultar seguridad" else "Ver seguridad")
            }
        }
        // The expanded flag lives in ChatModuleLayout, so the open or closed state outlasts this
        // item leaving the lazy list.
        if (expanded.value) {
            // Only the selected peer's keys are listed, one line each; if no key matches, no line
            // appears.
            state.handshakePeerKeys.filter { it.userId == selectedPeerId }.forEach { key ->
                Text(
                    "Huella del contacto: ${key.fingerprint}", color = FidelyMuted, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Copied into a local so that the null check lets code be used as a non-null String.
            val code = state.safetyCode
            if (code != null) {
                Text("Codigo de seguridad", color = FidelyInk, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
                Text(code, color = FidelyInk, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
                Row(Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = TrustVerificationCopyCode(context, code)) { Text("Copiar codigo") }
                    // Sharing passes the QR payload along with the plain code.
                    TextButton(onClick = TrustVerificationShareCode(state.safetyQrPayload, code, context)) { Text("Compartir codigo") }
                }
            } else {
                MutedText("Codigo de seguridad no disponible")
            }
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = ToggleManualVerification(showManual)) {
                    // Inside the with block, this refers to the label object, so the button's
                    // RowScope is saved first and the label is invoked with it.
                    val scope = this
                    with(ManualToggleLabel(showManual)) { scope.invoke() }
                }
                // Re-trust is offered whether or not the peer is verified.
                TextButton(onClick = onReTrustPeer) { Text("Confiar de nuevo") }
            }
            // The manual fields appear only after the toggle. manualPeerId starts as the selected
            // peer's id and can be edited to another id.
            if (showManual.manualVisible()) {
                SecureTextField(value = manualPeerId.manualPeerId(), onValueChange = ManualPeerIdChange(manualPeerId), label = "ID del contacto")
                SecureTextField(value = manualFingerprint.manualFingerprint(), onValueChange = ManualFingerprintChange(manualFingerprint), label = "Huella del contacto")
                // Enabled only when both fields hold non-blank text; the action reads both states
                // at click time.
                Button(
                    onClick = VerifyPeerFingerprintAction(onVerifyPeerFingerprint, manualPeerId, manualFingerprint),
                    enabled = manualPeerId.value.isNotBlank() && manualFingerprint.value.isNotBlank(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) { Text("Verificar huella") }
            }
        }
    }
}
