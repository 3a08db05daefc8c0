/*
 * Builds the chat overflow menu's items inside a Compose column scope. Each item pairs a label
 * with an action object or lambda, and every action also receives chatMenuExpanded so it can close
 * the menu. The alias item links to the alias-sheet classes through the shared aliasDraft and
 * showAliasSheet states. The last group opens app modules by string id.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem

/**
 * All state and callbacks come in through the constructor, so one instance describes the menu for
 * a single selected conversation and peer, either of which may be null.
 */
internal class ChatMenuItemsContent(
  private val onReTrustPeer: () -> Unit,
  private val onSetReplyPreview: (String?) -> Unit,
  private val onDraftMessageChange: (String) -> Unit,
  private val onBackToChats: () -> Unit,
  private val onOpenModule: (String) -> Unit,
  private val chatMenuExpanded: MutableState<Boolean>,
  private val selectedConversation: ConversationListItem?,
  private val appState: AppUiState,
  private val onTogglePinnedConversation: (String) -> Unit,
  private val onToggleMutedConversation: (String) -> Unit,
  private val selectedPeerId: String?,
  private val aliasDraft: MutableState<String>,
  private val showAliasSheet: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // Re-trusting the peer's key is delegated to ChatMenuReTrust together with the expanded flag.
    DropdownMenuItem(text = { Text("Confiar de nuevo en la clave") },
        onClick = ChatMenuReTrust(onReTrustPeer, chatMenuExpanded))
    // The label is built from selectedConversation, which may be null, while the toggle gets the
    // whole appState rather than a fixed conversation id.
    DropdownMenuItem(text = { PinChatLabel(selectedConversation)() },
        onClick = TogglePinAction(appState, onTogglePinnedConversation, chatMenuExpanded))
    // This follows the pin item: the label comes from selectedConversation.muted and the
    // toggle uses appState.selectedConversationId.
    DropdownMenuItem(text = { MuteChatLabel(selectedConversation)() },
        onClick = ToggleMuteAction(appState, onToggleMutedConversation, chatMenuExpanded))
    // Prefills the draft with the peer's current alias (state.contactAliases), or an empty string
    // when there is none.
    DropdownMenuItem(text = { Text("Renombrar contacto") },
        onClick = OpenAliasSheetAction(selectedPeerId, appState, aliasDraft, showAliasSheet, chatMenuExpanded))
    DropdownMenuItem(text = { Text("Quitar respuesta") },
        onClick = ClearReplyPreviewAction(onSetReplyPreview, chatMenuExpanded))
    DropdownMenuItem(text = { Text("Vaciar borrador") },
        onClick = ClearDraftAction(onDraftMessageChange, chatMenuExpanded))
    DropdownMenuItem(text = { Text("Volver a chats") },
        onClick = BackToChatsAction(onBackToChats, chatMenuExpanded))
    // This item is disabled, so Material3 does not deliver its clicks; it only labels the module
    // entries below.
    DropdownMenuItem(text = { Text("Mas modulos") },
        onClick = ChatMenuCollapse(chatMenuExpanded), enabled = false)
    // Each module entry passes the same literal id to moduleTitle and onOpenModule, so the two
    // must be changed together. The entry opens the module first and then sets the expanded flag
    // to false to close the menu.
    DropdownMenuItem(text = { Text(moduleTitle("chat.media_gallery")) }, onClick = {
      onOpenModule("chat.media_gallery")
      chatMenuExpanded.value = false
    })
    DropdownMenuItem(text = { Text(moduleTitle("companion.location")) }, onClick = {
      onOpenModule("companion.location")
      chatMenuExpanded.value = false
    })
    DropdownMenuItem(text = { Text(moduleTitle("safety.security")) }, onClick = {
      onOpenModule("safety.security")
      chatMenuExpanded.value = false
    })
    DropdownMenuItem(text = { Text(moduleTitle("safety.trust")) }, onClick = {
      onOpenModule("safety.trust")
      chatMenuExpanded.value = false
    })
    DropdownMenuItem(text = { Text(moduleTitle("settings.privacy_controls")) }, onClick = {
      onOpenModule("settings.privacy_controls")
      chatMenuExpanded.value = false
    })
  }
}
