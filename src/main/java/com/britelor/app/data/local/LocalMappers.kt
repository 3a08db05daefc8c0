package com.britelor.app.data.local

import com.britelor.app.model.ConversationResponse
import com.britelor.app.model.MessageResponse
import com.britelor.app.security.MessageCipher

private const val MEMBER_SEPARATOR = ","

/** Text shown for a cached message whose stored text no longer decrypts (e.g. a lost key). */
internal const val UNREADABLE_LOCAL_TEXT = "⚠️ mensaje local ilegible"

fun ConversationResponse.toEntity(): LocalConversationEntity =
    LocalConversationEntity(
        id = id,
        memberUserIds = memberUserIds.joinToString(MEMBER_SEPARATOR),
        createdAt = createdAt,
        updatedAt = createdAt
    )

fun LocalConversationEntity.toModel(): ConversationResponse =
    ConversationResponse(
        id = id,
        // An empty column is an empty list, not a list holding "".
        memberUserIds = memberUserIds.split(MEMBER_SEPARATOR).filter { it.isNotEmpty() },
        createdAt = createdAt
    )

/** [MessageResponse.ciphertext] holds the decrypted text here; it is stored encrypted. */
fun MessageResponse.toEntity(cipher: MessageCipher): LocalMessageEntity =
    LocalMessageEntity(
        id = id,
        conversationId = conversationId,
        senderUserId = senderUserId,
        senderDeviceId = senderDeviceId,
        messageType = messageType,
        encryptedText = cipher.encrypt(ciphertext),
        burnMode = burnMode,
        burnAfterSeconds = burnAfterSeconds,
        createdAt = createdAt
    )

/**
 * Gives the text back in [MessageResponse.ciphertext]. A row that fails to decrypt becomes
 * [UNREADABLE_LOCAL_TEXT] so one bad row doesn't hide the rest of the conversation.
 */
fun LocalMessageEntity.toModel(cipher: MessageCipher): MessageResponse =
    MessageResponse(
        id = id,
        conversationId = conversationId,
        senderUserId = senderUserId,
        senderDeviceId = senderDeviceId,
        messageType = messageType,
        ciphertext = runCatching { cipher.decrypt(encryptedText) }.getOrDefault(UNREADABLE_LOCAL_TEXT),
        burnMode = burnMode,
        burnAfterSeconds = burnAfterSeconds,
        createdAt = createdAt
    )
