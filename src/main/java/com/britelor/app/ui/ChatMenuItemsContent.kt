package com.britelor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem

/**
 * Menu body for the open chat. Every item sets chatMenuExpanded to false after its own action, so
 * choosing any item always closes the menu.
 */
internal class ChatMenuItemsContent(
  private val onReTrustPeer: () -> Unit,
  private val onSetReplyPreview: (String) -> Unit,
  private val onDraftMessageChange: (String) -> Unit,
  private val onBackToChats: () -> Unit,
  private val onOpenModule: (String) -> Unit,
  private val chatMenuExpanded: MutableState<Boolean>,
  private val selectedConversation: com.britelor.app.model.ConversationListItem,
  private val appState: AppUiState,
  private val onTogglePinnedConversation: (String) -> Unit,
  private val onToggleMutedConversation: (String) -> Unit,
  private val selectedPeerId: String,
  private val aliasDraft: MutableState<String>,
  private val showAliasSheet: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
  public override operator fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
  ): Unit {
    val dirty = changed
    // When the changed flags and the composer allow skipping, the items already shown are kept and
    // nothing below runs.
    if (dirty and 0x51 == 16 && (composer.skipping)) {
      composer.skipToGroupEnd()
    } else {
      // This traceEventStart is paired with the traceEventEnd at the end of the same branch.
      if (isTraceInProgress()) {
        traceEventStart(-118590131, dirty, -1, "com.britelor.app.ui.ChatModuleLayout.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:1054)")
      }
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_10, onClick = {
        onReTrustPeer()
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(composableLambda(composer, -1272247194, true, {
          itemComposer: Composer,
          itemChanged: Int ->
        val itemDirty = itemChanged
        if (itemDirty and 0x3 == 2 && (itemComposer.skipping)) {
          itemComposer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-1272247194, itemDirty, -1, "com.britelor.app.ui.ChatModuleLayout.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:1059)")
          }
          // The label reads selectedConversation, but the click toggles
          // appState.selectedConversationId. Both must name the same conversation for the label to
          // match the result.
          Text(if (selectedConversation.isPinned) "Unpin chat" else "Pin chat", itemComposer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }), onClick = {
        onTogglePinnedConversation(appState.selectedConversationId)
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(composableLambda(composer, -236502267, true, {
          itemComposer: Composer,
          itemChanged: Int ->
        val itemDirty = itemChanged
        if (itemDirty and 0x3 == 2 && (itemComposer.skipping)) {
          itemComposer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-236502267, itemDirty, -1, "com.britelor.app.ui.ChatModuleLayout.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:1062)")
          }
          // This follows the pin item: the label comes from selectedConversation.isMuted and the
          // toggle uses appState.selectedConversationId.
          Text(if (selectedConversation.isMuted) "Unmute chat" else "Mute chat", itemComposer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }), onClick = {
        onToggleMutedConversation(appState.selectedConversationId)
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_11, onClick = {
        if (selectedPeerId.isNotEmpty()) {
          // Prefills the draft with the peer's current alias. It uses an empty string when no peer
          // in appState.peers has this accountId or the alias is null.
          aliasDraft.value = appState.peers.find {
              it.accountId == selectedPeerId }?.alias ?: ""
          showAliasSheet.value = true
        }

        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_12, onClick = {
        onSetReplyPreview("Replying to message: Confirm when you are online.")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_13, onClick = {
        onDraftMessageChange("Please confirm when you are online.")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_14, onClick = {
        onBackToChats()
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      // This item only closes the menu and calls no callback.
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_15, onClick = {
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 196662, 476)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_16, onClick = {
        onOpenModule("chat.media_gallery")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_17, onClick = {
        onOpenModule("companion.location")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_18, onClick = {
        onOpenModule("safety.security")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_19, onClick = {
        onOpenModule("safety.trust")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      DropdownMenuItem(`ComposableSingletons$ScreensKt`.lambda_20, onClick = {
        onOpenModule("settings.privacy_controls")
        chatMenuExpanded.value = false
      }, null, null, null, false, null, null, null, composer, 6, 508)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
