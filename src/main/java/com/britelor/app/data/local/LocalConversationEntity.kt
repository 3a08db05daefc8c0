package com.britelor.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached conversation. The member ids are one comma-joined string; see [toModel].
 */
@Entity(tableName = "local_conversations")
data class LocalConversationEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "member_user_ids")
    val memberUserIds: String,
    @ColumnInfo(name = "created_at")
    val createdAt: String,
    /** The server sends no update time, so this holds createdAt (ISO-8601, sorts as text). */
    @ColumnInfo(name = "updated_at")
    val updatedAt: String
)
