package com.britelor.app.data

import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.RemoteUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class BritelorRepositoryTest {
    @get:Rule val backend = BackendRule("alice:alice-pw", "bob:bob-pw", "carol:carol-pw")

    private fun signIn(name: String, publishKey: Boolean = true) = RemoteUser(name, publishKey)

    private fun status(block: suspend () -> Unit): Int = runBlocking {
        try {
            block(); 200
        } catch (e: HttpException) {
            e.code()
        }
    }

    @Test
    fun twoUsersExchangeAnEncryptedMessageWithReadStatusAndNotification() = runBlocking {
        val alice = signIn("alice")
        val bob = signIn("bob")
        val since = Instant.now().toString()
        val conversation = alice.repo.createConversation(alice.token, "bob")

        val sent = alice.repo.sendMessage(alice.token, conversation.id, alice.deviceId, alice.id, "hola bob")
        val received = bob.repo.syncMessages(bob.token, conversation.id)

        assertEquals("hola bob", sent.ciphertext)
        assertEquals(listOf("hola bob"), received.map { it.ciphertext })
        assertEquals(1, bob.repo.pollNotifications(bob.token, since).events.single().count)
        assertEquals("delivered", alice.repo.getMessageStatus(alice.token, sent.id).status)
        bob.repo.markMessageRead(bob.token, sent.id, bob.deviceId)
        assertEquals("read", alice.repo.getMessageStatus(alice.token, sent.id).status)
    }

    @Test
    fun sessionsRefreshAndEndWithLogout() = runBlocking {
        val alice = signIn("alice")
        val first = alice.repo.login("alice", "alice-pw")
        val refreshed = alice.repo.refresh(first.refreshToken)

        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertEquals(401, status { alice.repo.login("alice", "wrong") })
        alice.repo.logout(refreshed.accessToken, refreshed.refreshToken)
        assertEquals(401, status { alice.repo.syncConversations(refreshed.accessToken) })
    }

    @Test
    fun conversationsAndInvitationsAnswerTheCodesTheViewModelBranchesOn() = runBlocking {
        val alice = signIn("alice")
        val bob = signIn("bob")
        val carol = signIn("carol", publishKey = false)

        assertEquals(404, status { alice.repo.createConversation(alice.token, "nobody") })
        assertEquals(409, status { alice.repo.createConversation(alice.token, carol.id) })
        val invitation = alice.repo.generateInvitation(alice.token)
        assertEquals(404, status { bob.repo.acceptInvitation(bob.token, "NOPE2345") })
        assertEquals(409, status { alice.repo.acceptInvitation(alice.token, invitation.code) })
        val joined = bob.repo.acceptInvitation(bob.token, invitation.code)
        assertEquals(setOf(alice.id, bob.id), joined.memberUserIds.toSet())
        assertEquals(409, status { carol.repo.acceptInvitation(carol.token, invitation.code) })
        assertTrue(invitation.qrPayload!!.endsWith("code=${invitation.code}"))
    }

    @Test
    fun oversizedAndTooFrequentSendsAreRefused() = runBlocking {
        val alice = signIn("alice")
        signIn("bob")
        val conversation = alice.repo.createConversation(alice.token, "bob")

        assertEquals(413, status { alice.repo.sendMessage(alice.token, conversation.id, alice.deviceId, alice.id, "x".repeat(600_000)) })
        val codes = (1..25).map { status { alice.repo.sendMessage(alice.token, conversation.id, alice.deviceId, alice.id, "m$it") } }
        assertTrue(codes.contains(429))
    }

    @Test
    fun safetyCodeAndFingerprintVerificationFollowThePublishedKeys() = runBlocking {
        val alice = signIn("alice")
        val bob = signIn("bob")
        val conversation = alice.repo.createConversation(alice.token, "bob")
        val bobKey = alice.repo.getHandshakeStatus(alice.token, conversation.id).peerKeys.single()

        assertEquals(
            alice.repo.getSafetyCode(alice.token, conversation.id).safetyCode,
            bob.repo.getSafetyCode(bob.token, conversation.id).safetyCode,
        )
        assertEquals(bob.repo.myE2eeFingerprint(), bobKey.fingerprint)
        assertEquals(409, status { alice.repo.verifyPeerFingerprint(alice.token, bob.id, "0".repeat(64)) })
        assertTrue(alice.repo.reTrustPeerKey(alice.token, conversation.id))
        assertEquals(listOf(bob.id), alice.repo.listVerifiedPeers(alice.token).items.map { it.peerUserId })
    }

    @Test
    fun walkieChannelsKeepMembershipAndMemberKeys() = runBlocking {
        val alice = signIn("alice")
        val bob = signIn("bob")
        val channel = alice.repo.createWalkieChannel(alice.token, " Patrulla ")
        bob.repo.joinWalkieChannel(bob.token, channel.id)

        assertEquals(setOf(alice.id, bob.id), alice.repo.getWalkieChannelKeys(alice.token, channel.id).members.map { it.userId }.toSet())
        assertEquals(403, status { bob.repo.deleteWalkieChannel(bob.token, channel.id) })
        bob.repo.leaveWalkieChannel(bob.token, channel.id)
        assertFalse(bob.repo.listWalkieChannels(bob.token).items.single { it.id == channel.id }.joined)
        alice.repo.deleteWalkieChannel(alice.token, channel.id)
        assertTrue(alice.repo.listWalkieChannels(alice.token).items.none { it.id == channel.id })
    }

    @Test
    fun clientOpsDiagnosticsOtaAndLab2ComeFromTheBackend() = runBlocking {
        val alice = signIn("alice")
        val commandId = backend.stub.queueClientOp(alice.deviceId, "sync_now")

        assertEquals(listOf("sync_now"), alice.repo.fetchClientOpsCommands(alice.token, alice.deviceId).map { it.action })
        alice.repo.ackClientOpsCommand(alice.token, commandId, "sync_now attempted")
        assertTrue(alice.repo.fetchClientOpsCommands(alice.token, alice.deviceId).isEmpty())
        alice.repo.postClientDiagnostics(alice.token, "lab_quick_test", mapOf("before" to 0))
        assertEquals("lab_quick_test", backend.stub.diagnostics().last().body.asJsonObject["event"].asString)
        assertEquals(64, alice.repo.getOtaManifest().sha256!!.length)
        val lab = alice.repo.runLab2(alice.token)
        assertEquals("fail", lab.status)
        assertTrue(lab.steps.first { it.name == "session" }.ok)
        assertEquals(lab, alice.repo.getLastLab2(alice.token))
    }
}
