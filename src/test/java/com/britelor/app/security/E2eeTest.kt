package com.britelor.app.security

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.security.e2ee.E2eeCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeTest {

    /** A second "device" in the same process: its SharedPreferences names get a prefix. */
    private class DeviceContext(base: Context, private val prefix: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences(prefix + name, mode)
    }

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val aliceStore = E2eeIdentityStore(DeviceContext(app, "alice_"))
    private val bobStore = E2eeIdentityStore(DeviceContext(app, "bob_"))
    private val alice = E2eeService(aliceStore)
    private val bob = E2eeService(bobStore)

    @Test
    fun messageRoundTripsBetweenTwoIdentities() {
        val wire = alice.encryptFor("bob", bob.myPublicKeyBase64(), "c1", "alice", "hola Bob")

        assertTrue(E2eeCipher.isE2eeWire(wire))
        assertEquals(
            E2eeService.DecryptResult.Ok("hola Bob"),
            bob.decryptFrom(alice.myPublicKeyBase64(), "c1", "alice", wire)
        )
        // The sender reads its own message back with the receiver's key.
        assertEquals(
            E2eeService.DecryptResult.Ok("hola Bob"),
            alice.decryptFrom(bob.myPublicKeyBase64(), "c1", "alice", wire)
        )
    }

    @Test
    fun identityPersistsAcrossStores() {
        val again = E2eeIdentityStore(DeviceContext(app, "alice_")).getOrCreateIdentity()

        assertEquals(alice.myPublicKeyBase64(), again.x25519PublicBase64())
        assertNotEquals(alice.myPublicKeyBase64(), bob.myPublicKeyBase64())
        // The server's fingerprint: hex SHA-256 of the base64 key string.
        val sha = java.security.MessageDigest.getInstance("SHA-256")
            .digest(alice.myPublicKeyBase64().toByteArray(Charsets.UTF_8))
        assertEquals(sha.joinToString("") { "%02x".format(it) }, alice.myFingerprint())
    }

    @Test
    fun changedPeerKeyBlocksEncryption() {
        alice.encryptFor("bob", bob.myPublicKeyBase64(), "c1", "alice", "primero")
        val otherKey = E2eeIdentityStore(DeviceContext(app, "mallory_")).getOrCreateIdentity().x25519PublicBase64()

        assertThrows(E2eeService.E2eeUnavailable::class.java) {
            alice.encryptFor("bob", otherKey, "c1", "alice", "segundo")
        }
    }

    @Test
    fun wrongAadFailsToDecrypt() {
        val wire = E2eeCipher.encrypt("hola", bob.myPublicKeyBase64(), aliceStore.getOrCreateIdentity(), "c1|alice|e2ee.v1")

        assertThrows(Exception::class.java) {
            E2eeCipher.decrypt(wire, alice.myPublicKeyBase64(), bobStore.getOrCreateIdentity(), "c2|alice|e2ee.v1")
        }
    }

    @Test
    fun tamperedWireFailsToDecrypt() {
        val wire = alice.encryptFor("bob", bob.myPublicKeyBase64(), "c1", "alice", "hola")
        val body = java.util.Base64.getDecoder().decode(wire.removePrefix("e2ee1:"))
        body[body.size - 1] = (body[body.size - 1].toInt() xor 1).toByte()
        val tampered = "e2ee1:" + java.util.Base64.getEncoder().encodeToString(body)

        assertEquals(
            E2eeService.DecryptResult.Unverifiable,
            bob.decryptFrom(alice.myPublicKeyBase64(), "c1", "alice", tampered)
        )
    }

    @Test
    fun plainTextPassesThroughAsNotEncrypted() {
        assertEquals(
            E2eeService.DecryptResult.NotEncrypted("PTTv2:abc"),
            bob.decryptFrom(alice.myPublicKeyBase64(), "c1", "alice", "PTTv2:abc")
        )
    }
}
