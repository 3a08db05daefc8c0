/*
 * Exercises end-to-end encryption between alice and bob. Each has an E2eeIdentityStore over a
 * DeviceContext, whose SharedPreferences names get the "alice_" or "bob_" prefix, so each keeps
 * its own identity in one process. Encryption pairs the sender's identity with the recipient's
 * public key, and decryption the reverse. Both bind an associated-data string of conversation,
 * sender and type. A changed binding or a flipped byte must be rejected, and text without the e2ee
 * prefix comes back unchanged.
 */
package com.britelor.app.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.security.e2ee.E2eeCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.testing.DeviceContext
import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2eeTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val aliceStore = E2eeIdentityStore(DeviceContext(app, "alice_"))
    private val bobStore = E2eeIdentityStore(DeviceContext(app, "bob_"))
    private val alice = E2eeService(aliceStore)
    private val bob = E2eeService(bobStore)

    @Test
    fun wrongAadFailsToDecrypt() {
        // The AAD used for decryption differs only in the conversation field (c1 against c2), so
        // the keys match and only the binding fails.
        val wire = E2eeCipher.encrypt("hola", bob.myPublicKeyBase64(), aliceStore.getOrCreateIdentity(), "c1|alice|e2ee.v1")

        assertThrows(InvalidCipherTextException::class.java) {
            E2eeCipher.decrypt(wire, alice.myPublicKeyBase64(), bobStore.getOrCreateIdentity(), "c2|alice|e2ee.v1")
        }
    }

    @Test
    fun tamperedWireFailsToDecrypt() {
        val wire = alice.encryptFor("bob", bob.myPublicKeyBase64(), "c1", "alice", "hola")
        val body = java.util.Base64.getDecoder().decode(wire.removePrefix("e2ee1:"))
        // Flips the lowest bit of the last decoded byte; through E2eeService this yields
        // Unverifiable, while the direct E2eeCipher call above throws.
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
