/*
 * Collects helpers used across the screens. Text functions turn user ids, timestamps, millis and
 * delivery statuses into labels. Shared composables draw headers, fields, conversation rows and
 * message bubbles, and Android helpers build QR bitmaps and use the clipboard and the share sheet.
 * filterConversations searches through friendlyUserLabel, so it matches the same names the rows
 * show. isPttPayload lets rows and bubbles show voice payloads as "Nota de voz" rather than their
 * raw text. The text functions hold no state.
 */
package com.britelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem
import com.britelor.app.model.MessageResponse
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Own id reads "Tu"; an alias wins over the id; long ids are cut to 8 characters plus "...". */
internal fun friendlyUserLabel(userId: String, currentUserId: String?, aliases: Map<String, String>): String =
    when {
        // Checked first, so the user's own id reads "Tu" even when an alias is stored for it; a
        // null currentUserId never matches.
        userId == currentUserId -> "Tu"
        // A missing or blank alias falls through; a stored " Jefe " shows as "Jefe".
        !aliases[userId].isNullOrBlank() -> aliases[userId].orEmpty().trim()
        // Only ids over 12 characters are cut. A 20-character id shows its first 8 plus "...",
        // while a 12-character id shows in full.
        userId.length > 12 -> "${userId.take(8)}..."
        else -> userId
    }

/** The search matches conversation ids, member ids and the members' shown names. */
internal fun filterConversations(state: AppUiState): List<ConversationListItem> {
    // The query is trimmed, so an empty or all-space query returns the list unchanged.
    val query = state.conversationSearchQuery.trim()
    if (query.isEmpty()) return state.conversationItems
    // Matching is case-insensitive substring search. Since the own id is labelled "Tu", the query
    // "tu" matches every conversation the current user belongs to.
    return state.conversationItems.filter { item ->
        item.conversation.id.contains(query, ignoreCase = true) ||
            item.conversation.memberUserIds.any { userId ->
                userId.contains(query, ignoreCase = true) ||
                    friendlyUserLabel(userId, state.currentUser?.id, state.contactAliases)
                        .contains(query, ignoreCase = true)
            }
    }
}

/**
 * Only the prefix is checked; a payload can pass here and still fail to decode when played.
 */
internal fun isPttPayload(text: String): Boolean = text.startsWith("PTTv1:") || text.startsWith("PTTv2:")

/** ISO-8601 timestamps shown as "yyyy-MM-dd HH:mm". */
internal fun shortTimestamp(iso: String): String =
    if (iso.length >= 16 && iso[10] == 'T') iso.substring(0, 16).replace('T', ' ') else iso

/**
 * A new SimpleDateFormat is made per call, so no formatter instance is shared between threads. It
 * uses the device's default time zone, and Locale.US keeps the digits ASCII.
 */
internal fun formatMillis(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

/**
 * Lowercased before matching, so "SENT" gives "Enviado". An unknown status is returned as given,
 * in its original case.
 */
internal fun deliveryStatusLabel(status: String): String = when (status.lowercase()) {
    "sent" -> "Enviado"
    "delivered" -> "Entregado"
    "read" -> "Leido"
    "received" -> "Recibido"
    "queued", "pending" -> "En cola"
    "failed" -> "Fallido"
    else -> status
}

@Composable
internal fun SectionHeader(title: String, subtitle: String, badge: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left after the badge, and a long subtitle is cut to
        // one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = FidelyInk, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(subtitle, color = FidelyMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            badge,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.background(FidelyRed, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** Single-line field without autocorrect; password fields hide their text. */
@Composable
internal fun SecureTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    numeric: Boolean = false,
) {
    // Autocorrect is off for every field, so typed text is not altered by keyboard suggestions.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = when {
                // numeric is checked before password, so the PIN fields, which set both, get the
                // NumberPassword keyboard.
                numeric -> KeyboardType.NumberPassword
                password -> KeyboardType.Password
                else -> KeyboardType.Text
            },
        ),
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

@Composable
internal fun MutedText(text: String) {
    Text(text, color = FidelyMuted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/** Title row of a module with a back arrow. */
@Composable
internal fun ModuleHeader(title: String, backDescription: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // backDescription is the icon's content description, read by screen readers.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = backDescription) }
        Text(title, color = FidelyInk, fontWeight = FontWeight.Bold, fontSize = 20.sp)
    }
}

/** One conversation: tap opens it, the two text buttons pin and mute it. */
@Composable
internal fun ConversationRow(
    title: String,
    preview: String,
    time: String,
    unreadCount: Int,
    selected: Boolean = false,
    verified: Boolean,
    pinned: Boolean,
    muted: Boolean,
    onClick: () -> Unit,
    onPinToggle: () -> Unit,
    onMuteToggle: () -> Unit,
) {
    // Selected rows invert: white text on the brand red instead of ink on the surface color.
    val ink = if (selected) Color.White else FidelyInk
    val mutedInk = if (selected) Color.White.copy(alpha = 0.8f) else FidelyMuted
    // clickable sits between the background and the inner padding, so the whole rounded card
    // reacts to taps but the outer 4dp margin does not.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(if (selected) FidelyRed else FidelySurface, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The badge appears only for a positive count.
            if (unreadCount > 0) Badge { Text(unreadCount.toString()) }
        }
        Text(
            if (isPttPayload(preview)) "Nota de voz" else preview,
            color = mutedInk, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The timestamp always comes first, and each other part appears only when true. A
            // verified, muted, unpinned row reads "<time> | Verificado | Silenciado".
            val flags = listOfNotNull(
                shortTimestamp(time),
                if (verified) "Verificado" else null,
                if (pinned) "Fijado" else null,
                if (muted) "Silenciado" else null,
            ).joinToString(" | ")
            Text(flags, color = mutedInk, fontSize = 11.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onPinToggle) { with(ConversationRowPinLabel(pinned, selected)) { Content() } }
            TextButton(onClick = onMuteToggle) { with(ConversationRowMuteLabel(muted, selected)) { Content() } }
        }
    }
}

/**
 * A message: swipe sideways to reply, long press for the message sheet. PTT payloads show a play
 * button instead of their text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    modifier: Modifier,
    message: MessageResponse,
    isFromMe: Boolean,
    onSwipeReply: () -> Unit,
    onLongPress: () -> Unit,
    status: String,
    context: Context,
) {
    // The drag offset is remembered per bubble and drives both the offset modifier and the drag
    // handlers.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val ink = if (isFromMe) Color.White else FidelyInk
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
    ) {
        // offset comes first, so the whole bubble, background included, moves with the drag. The
        // drag-stop handler gets the reply callback and the offset holder. combinedClickable is
        // given a no-op tap action because only the long press is used.
        Column(
            modifier = Modifier
                .offset(messageBubbleOffset(dragOffset))
                .draggable(
                    state = rememberDraggableState(messageBubbleDragUpdate(dragOffset)),
                    orientation = Orientation.Horizontal,
                    onDragStopped = messageBubbleDragStopped(onSwipeReply, dragOffset),
                )
                .widthIn(max = 280.dp)
                .background(if (isFromMe) FidelyRed else FidelySurfaceAlt, RoundedCornerShape(16.dp))
                .combinedClickable(onClick = NoOpMessageBubbleAction, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The ciphertext field is tested for a PTT prefix; any other value is drawn as its
            // text.
            if (isPttPayload(message.ciphertext)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Nota de voz", color = ink, fontWeight = FontWeight.Bold)
                    IconButton(onClick = messageBubblePlayAction(context, message)) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir nota de voz", tint = ink)
                    }
                }
            } else {
                Text(message.ciphertext, color = ink)
            }
            // The footer joins the short timestamp and the status label, e.g. "Leido" for "read".
            Text(
                shortTimestamp(message.createdAt) + " · " + deliveryStatusLabel(status),
                color = if (isFromMe) Color.White.copy(alpha = 0.8f) else FidelyMuted,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Any exception from encoding or bitmap creation gives null instead of a crash; MARGIN 1 keeps a
 * one-module quiet zone.
 */
internal fun generateQrBitmap(payload: String, size: Int): Bitmap? = runCatching {
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Width and height are read from the matrix rather than taken from size.
    val width = matrix.width
    val height = matrix.height
    // Pixels run row by row: index i is x = i % width, y = i / width. With width 200, index 450 is
    // pixel (50, 2).
    val pixels = IntArray(width * height) { i ->
        if (matrix.get(i % width, i / width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}.getOrNull()

internal fun copyText(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever the primary clip was; label is the clip's description, not part of the
    // copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

internal fun shareText(context: Context, text: String) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    // The chooser, with no title, shows the app picker each time instead of going straight to a
    // default app.
    context.startActivity(Intent.createChooser(sendIntent, null))
}
