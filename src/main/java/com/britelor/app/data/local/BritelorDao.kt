/*
 * Reads and writes the local conversation, message and pending-message tables through Room; each
 * upsert replaces any row whose key already exists.
 */
package com.britelor.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BritelorDao {
    @Query("SELECT * FROM local_conversations ORDER BY updated_at DESC")
    suspend fun getConversations(): List<LocalConversationEntity>

    /**
     * Returns messages oldest first, in display order; an unknown conversation id yields an empty
     * list.
     */
    @Query("SELECT * FROM local_messages WHERE conversation_id = :conversationId ORDER BY created_at ASC")
    suspend fun getMessages(conversationId: String): List<LocalMessageEntity>

    /**
     * Uses the same ordering reversed with LIMIT 1, and returns null when the conversation has no
     * stored messages.
     */
    @Query("SELECT * FROM local_messages WHERE conversation_id = :conversationId ORDER BY created_at DESC LIMIT 1")
    suspend fun getLatestMessage(conversationId: String): LocalMessageEntity?

    @Query("SELECT * FROM local_pending_messages ORDER BY created_at ASC")
    suspend fun getPendingMessages(): List<LocalPendingMessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversations(items: List<LocalConversationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(items: List<LocalMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingMessage(item: LocalPendingMessageEntity)

    /**
     * Deleting an id that is not present changes nothing and raises no error.
     */
    @Query("DELETE FROM local_pending_messages WHERE id = :id")
    suspend fun deletePendingMessage(id: String)
}
