package com.britelor.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message queued for sending; encryptedPayload is MessageCipher output.
 */
@Entity(tableName = "local_pending_messages")
data class LocalPendingMessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "conversation_id")
    val conversationId: String,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: String,
    /** Milliseconds since the epoch. */
    @ColumnInfo(name = "created_at")
    val createdAtMs: Long
)
