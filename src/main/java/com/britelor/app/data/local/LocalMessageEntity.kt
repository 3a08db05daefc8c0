package com.britelor.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached message. The text is kept only as MessageCipher output in encrypted_text.
 */
@Entity(
    tableName = "local_messages",
    indices = [Index(value = ["conversation_id", "created_at"])]
)
data class LocalMessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "conversation_id")
    val conversationId: String,
    @ColumnInfo(name = "sender_user_id")
    val senderUserId: String,
    @ColumnInfo(name = "sender_device_id")
    val senderDeviceId: String?,
    @ColumnInfo(name = "message_type")
    val messageType: String,
    @ColumnInfo(name = "encrypted_text")
    val encryptedText: String,
    @ColumnInfo(name = "burn_mode")
    val burnMode: String,
    @ColumnInfo(name = "burn_after_seconds")
    val burnAfterSeconds: Int?,
    /** ISO-8601 UTC with milliseconds, so text order is time order. */
    @ColumnInfo(name = "created_at")
    val createdAt: String
)
