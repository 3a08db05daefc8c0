/*
 * Checks that a message stored through the Room DAO is encrypted in its encrypted_text column and
 * still reads back equal to the original model. Each test first installs AndroidKeyStoreStandIn.
 * It then builds a fresh in-memory BritelorDatabase opened through SQLCipher's SupportFactory with
 * DbKeyProvider's passphrase, and closes it afterwards. The one MessageCipher instance serves both
 * the write (toEntity) and the read (toModel).
 */
package com.britelor.app.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.model.ApiUser
import com.britelor.app.model.ConversationResponse
import com.britelor.app.model.MessageResponse
import com.britelor.app.security.MessageCipher
import com.britelor.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SupportFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: BritelorDatabase
    private val cipher = MessageCipher()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        db = Room.inMemoryDatabaseBuilder(context, BritelorDatabase::class.java)
            .openHelperFactory(SupportFactory(DbKeyProvider.getPassphrase(context)))
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun messageTextIsEncryptedAtRestAndReadBack() = runBlocking {
        val message = MessageResponse(
            id = "m1", conversationId = "c1", senderUserId = "u1", senderDeviceId = "d1",
            messageType = "e2ee.v1", ciphertext = "texto secreto", burnMode = "after_read_timer",
            burnAfterSeconds = 10, createdAt = "2025-01-01T00:00:00.000Z"
        )
        db.britelorDao().upsertMessages(listOf(message.toEntity(cipher)))

        // Queries the column straight through the open helper, bypassing the DAO and the cipher,
        // so it sees the string exactly as stored.
        val raw = db.openHelper.readableDatabase
            .query("SELECT encrypted_text FROM local_messages WHERE id = ?", arrayOf("m1"))
            .use { it.moveToFirst(); it.getString(0) }
        // This only proves the plain text is not stored verbatim; the round trip on the next line
        // proves the same cipher can still recover it.
        assertFalse(raw.contains("texto secreto"))
        assertEquals(listOf(message), db.britelorDao().getMessages("c1").map { it.toModel(cipher) })
    }
}
