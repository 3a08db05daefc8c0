/*
 * Connects the remote API, the local DAO cache and the E2EE service for the app's chats, keys,
 * walkie channels and diagnostics. Message syncs fetch from the API and decrypt each item with
 * peer keys taken from the handshake status. They store the results through the DAO, encrypted at
 * rest by messageCipher, and read them back as models. Sending encrypts for the first peer key,
 * posts the message, and caches a copy carrying the local plaintext. Token refresh is throttled by
 * state in the companion object, shared by every instance in the process.
 */
package com.britelor.app.data

import com.britelor.app.api.BritelorApi
import com.britelor.app.data.local.LocalPendingMessageEntity
import com.britelor.app.data.local.BritelorDao
import com.britelor.app.data.local.toEntity
import com.britelor.app.data.local.toModel
import com.britelor.app.model.ClientOpsAckRequest
import com.britelor.app.model.ConversationRequest
import com.britelor.app.model.ConversationResponse
import com.britelor.app.model.ConversationsEnvelope
import com.britelor.app.model.DeviceRegisterRequest
import com.britelor.app.model.DeviceResponse
import com.britelor.app.model.InvitationAcceptRequest
import com.britelor.app.model.InvitationResponse
import com.britelor.app.model.LoginRequest
import com.britelor.app.model.LoginResponse
import com.britelor.app.model.MessageRequest
import com.britelor.app.model.MessageResponse
import com.britelor.app.model.PublicKeyRequest
import com.britelor.app.model.PublicKeyResponse
import com.britelor.app.model.RefreshRequest
import com.britelor.app.model.RefreshResponse
import com.britelor.app.model.RevokeKeysRequest
import com.britelor.app.model.UploadPublicKeyResponse
import com.britelor.app.model.WalkieChannelCreateRequest
import com.britelor.app.model.WalkieChannelKeysResponse
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.e2ee.E2eeService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import java.security.MessageDigest
import java.util.UUID

class BritelorRepository(
  private val api: BritelorApi,
  private val dao: BritelorDao,
  private val messageCipher: MessageCipher,
  private val e2eeService: E2eeService
) {
  companion object {
    /**
     * Only refresh takes this lock, so concurrent refresh calls run one at a time and see
     * consistent cooldown timestamps.
     */
    private val refreshMutex = Mutex()
    /**
     * Stays 0 unless a 429 has set a cooldown deadline; a successful refresh resets it to 0.
     */
    private var nextRefreshAllowedAtMs: Long = 0L
    /**
     * Set only after a successful refresh, so failed attempts other than 429 never start the
     * minimum interval.
     */
    private var lastRefreshAtMs: Long = 0L
    private const val REFRESH_MIN_INTERVAL_MS = 2500L
  }

  suspend fun login(username: String, password: String): LoginResponse = api.login(LoginRequest(username, password))
  /**
   * Throws IllegalStateException instead of calling the API while a cooldown is active, so callers
   * must handle it. Non-429 HTTP errors are rethrown unchanged, and throwing inside withLock still
   * releases the mutex.
   */
  suspend fun refresh(refreshToken: String): RefreshResponse {
    refreshMutex.withLock {
      val now = System.currentTimeMillis()
      if (now < nextRefreshAllowedAtMs) {
        throw IllegalStateException("Refresh cooldown active")
      }
      // Example: a refresh succeeded at 10000 ms, so a call at 12000 ms gives 2000 < 2500 and is
      // rejected, while a call at 12500 ms proceeds. On the first call lastRefreshAtMs is 0, so
      // the check passes.
      if (now - lastRefreshAtMs < REFRESH_MIN_INTERVAL_MS) {
        throw IllegalStateException("Refresh cooldown active")
      }
      try {
        val response = api.refresh(RefreshRequest(refreshToken))
        lastRefreshAtMs = System.currentTimeMillis()
        nextRefreshAllowedAtMs = 0L
        return response
      } catch (ex: HttpException) {
        if (ex.code() == 429) {
          // Rate limited: wait for Retry-After seconds, but at least 12 s
          val retryAfter = ex.response()?.headers()?.get("retry-after")?.toLongOrNull() ?: 12L
          // A Retry-After of 5 gives max(12000, 5000) = 12000 ms, and 30 gives 30000 ms. A missing
          // or non-numeric header falls back to 12 s.
          nextRefreshAllowedAtMs = System.currentTimeMillis() + maxOf(12_000L, retryAfter * 1_000L)
          throw IllegalStateException("Refresh cooldown active")
        }
        throw ex
      }
    }
  }
  suspend fun logout(token: String, refreshToken: String) {
    api.logout(bearer(token), RefreshRequest(refreshToken))
  }
  suspend fun registerDevice(token: String): DeviceResponse =
    api.registerDevice(bearer(token), DeviceRegisterRequest(deviceName = "Android Demo", platform = "android"))

  suspend fun getCachedConversations(): List<ConversationResponse> = dao.getConversations().map { it.toModel() }

  /**
   * Returns the envelope exactly as received, not a re-read of the cache.
   */
  suspend fun syncConversations(token: String): ConversationsEnvelope {
    val remote = api.listConversations(bearer(token))
    dao.upsertConversations(remote.items.map { it.toEntity() })
    return remote
  }

  suspend fun getCachedMessages(conversationId: String): List<MessageResponse> =
    dao.getMessages(conversationId).map { it.toModel(messageCipher) }

  suspend fun getLatestCachedMessage(conversationId: String): MessageResponse? =
    dao.getLatestMessage(conversationId)?.toModel(messageCipher)

  /**
   * Peer keys are best effort: if the handshake call fails, the map is empty and every message is
   * decrypted with a null key. The returned list is the full cached conversation read back after
   * the upsert, so it also holds earlier cached messages.
   */
  suspend fun syncMessages(token: String, conversationId: String): List<MessageResponse> {
    val remote = api.listMessages(bearer(token), conversationId)
    val peerPublicKeys = runCatching { getHandshakeStatus(token, conversationId) }
      .getOrNull()
      ?.peerKeys
      ?.associate { it.userId to it.publicKey }
      .orEmpty()
    val decrypted = remote.items.map { decryptRemoteMessage(it, peerPublicKeys) }
    dao.upsertMessages(decrypted.map { it.toEntity(messageCipher) })
    return dao.getMessages(conversationId).map { it.toModel(messageCipher) }
  }

  suspend fun createConversation(token: String, memberUserId: String): ConversationResponse =
    api.createConversation(bearer(token), ConversationRequest(listOf(memberUserId)))

  suspend fun sendMessage(
    token: String,
    conversationId: String,
    senderDeviceId: String?,
    senderUserId: String,
    plainText: String,
    clientMessageId: String = UUID.randomUUID().toString()
  ): MessageResponse {
    // A failing handshake call propagates here. If the handshake lists no peer keys,
    // E2eeUnavailable is thrown, and only the first listed peer key is encrypted for.
    val handshake = getHandshakeStatus(token, conversationId)
    val peer = handshake.peerKeys.firstOrNull()
      ?: throw E2eeService.E2eeUnavailable("contacto aun no tiene clave E2EE publicada")
    val ciphertext = e2eeService.encryptFor(
      peerUserId = peer.userId,
      peerPublicKeyBase64 = peer.publicKey,
      conversationId = conversationId,
      senderUserId = senderUserId,
      plainText = plainText
    )
    val request = MessageRequest(
      conversationId = conversationId,
      senderDeviceId = senderDeviceId,
      messageType = "e2ee.v1",
      ciphertext = ciphertext,
      burnMode = "after_read_timer",
      burnAfterSeconds = 10,
      clientMessageId = clientMessageId
    )
    // The server's ciphertext is replaced with the local plaintext, so the caller and the cache
    // hold readable text. toEntity then encrypts that text at rest with messageCipher.
    val response = api.sendMessage(bearer(token), request).copy(ciphertext = plainText)
    dao.upsertMessages(listOf(response.toEntity(messageCipher)))
    return response
  }

  suspend fun generateInvitation(token: String): InvitationResponse =
    api.generateInvitation(bearer(token))

  suspend fun acceptInvitation(token: String, code: String): ConversationResponse =
    api.acceptInvitation(bearer(token), InvitationAcceptRequest(code))

  suspend fun uploadPublicKey(token: String, deviceId: String, publicKey: String): UploadPublicKeyResponse =
    api.uploadPublicKey(bearer(token), PublicKeyRequest(deviceId, publicKey))

  suspend fun getPublicKey(token: String, userId: String): PublicKeyResponse =
    api.getPublicKey(bearer(token), userId)

  suspend fun getWalkieChannelKeys(token: String, channelId: String): WalkieChannelKeysResponse =
    api.getWalkieChannelKeys(bearer(token), channelId)

  /**
   * Upload comes before revocation, and keepDeviceId names this device. If the revoke call throws,
   * the fingerprint from the successful upload is not returned.
   */
  suspend fun ensureE2eePublicKeyUploaded(token: String, deviceId: String): String {
    val publicKey = e2eeService.myPublicKeyBase64()
    val response = uploadPublicKey(token, deviceId, publicKey)
    revokeOtherDeviceKeys(token, deviceId)
    return response.fingerprint
  }

  /**
   * Returns false only when the handshake call fails or lists no peer keys. The key is accepted
   * locally before the server is told, and a failure to verify the fingerprint is swallowed, so
   * the result is still true.
   */
  suspend fun reTrustPeerKey(token: String, conversationId: String): Boolean {
    val handshake = runCatching { getHandshakeStatus(token, conversationId) }.getOrNull() ?: return false
    val peer = handshake.peerKeys?.firstOrNull() ?: return false
    e2eeService.acceptPeerKey(peer.userId, peer.publicKey)
    // The fingerprint is the lowercase hex SHA-256 of the UTF-8 bytes of the Base64 text itself,
    // not of the decoded key, giving 64 characters. Each byte becomes two digits: 10 becomes "0a",
    // and -1 becomes "ff" because the formatter treats bytes as unsigned.
    val fingerprint = MessageDigest.getInstance("SHA-256")
      .digest(peer.publicKey.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
    runCatching { verifyPeerFingerprint(token, peer.userId, fingerprint) }
    return true
  }

  fun myE2eeFingerprint(): String = e2eeService.myFingerprint()

  fun wrapWalkieSessionKey(
    peerUserId: String,
    peerPublicKeyBase64: String?,
    sessionId: String,
    rawKey: ByteArray
  ): String = e2eeService.wrapWalkieKeyFor(
    peerUserId = peerUserId,
    peerPublicKeyBase64 = peerPublicKeyBase64,
    sessionId = sessionId,
    rawKey = rawKey
  )

  fun unwrapWalkieSessionKey(
    senderPublicKeyBase64: String?,
    sessionId: String,
    wrapped: String
  ): ByteArray? = e2eeService.unwrapWalkieKeyFrom(
    senderPublicKeyBase64 = senderPublicKeyBase64,
    sessionId = sessionId,
    wrapped = wrapped
  )

  suspend fun getHandshakeStatus(token: String, conversationId: String) =
    api.getHandshakeStatus(bearer(token), conversationId)

  suspend fun getOtaManifest() = api.getOtaManifest()

  suspend fun pollNotifications(token: String, since: String?) =
    api.pollNotifications(bearer(token), since)

  suspend fun revokeOtherDeviceKeys(token: String, keepDeviceId: String) =
    api.revokeOtherKeys(bearer(token), RevokeKeysRequest(keepDeviceId))

  suspend fun verifyPeerFingerprint(token: String, peerUserId: String, fingerprint: String) =
    api.verifyPeerFingerprint(
      bearer(token),
      com.britelor.app.model.VerifyPeerRequest(peerUserId = peerUserId, fingerprint = fingerprint)
    )

  suspend fun listVerifiedPeers(token: String) =
    api.listVerifiedPeers(bearer(token))

  suspend fun getSafetyCode(token: String, conversationId: String) =
    api.getSafetyCode(bearer(token), conversationId)

  suspend fun markMessageRead(token: String, messageId: String, deviceId: String) {
    api.markMessageRead(bearer(token), messageId, mapOf("deviceId" to deviceId))
  }

  suspend fun getMessageStatus(token: String, messageId: String) =
    api.getMessageStatus(bearer(token), messageId)

  /**
   * The payload is encrypted with messageCipher before storage. Reusing an id replaces the earlier
   * entry through the upsert, while the default gives each call a fresh random id.
   */
  suspend fun enqueuePendingMessage(conversationId: String, payload: String, id: String = UUID.randomUUID().toString()) {
    dao.upsertPendingMessage(
      LocalPendingMessageEntity(
        id = id,
        conversationId = conversationId,
        encryptedPayload = messageCipher.encrypt(payload),
        createdAtMs = System.currentTimeMillis()
      )
    )
  }

  /**
   * Each payload is decrypted back to its original text in the order the DAO returns the rows.
   */
  suspend fun listPendingMessages(): List<PendingOutgoingMessage> =
    dao.getPendingMessages().map { entity ->
      PendingOutgoingMessage(
        id = entity.id,
        conversationId = entity.conversationId,
        payload = messageCipher.decrypt(entity.encryptedPayload),
        createdAtMs = entity.createdAtMs
      )
    }

  suspend fun removePendingMessage(id: String) {
    dao.deletePendingMessage(id)
  }

  /**
   * The platform and app version are fixed values sent alongside the caller's event and details.
   */
  suspend fun postClientDiagnostics(token: String, event: String, details: Map<String, Any?>) {
    api.postClientDiagnostics(
      bearer(token),
      mapOf(
        "event" to event,
        "platform" to "android",
        "appVersion" to "0.2.15-retrust",
        "details" to details
      )
    )
  }

  suspend fun fetchClientOpsCommands(token: String, deviceId: String) =
    api.fetchClientOpsCommands(bearer(token), deviceId).items

  suspend fun ackClientOpsCommand(token: String, commandId: String, note: String? = null) {
    api.ackClientOpsCommand(bearer(token), commandId, ClientOpsAckRequest(note = note))
  }

  suspend fun listWalkieChannels(token: String) = api.listWalkieChannels(bearer(token))

  /**
   * Leading and trailing whitespace is trimmed before the name is sent.
   */
  suspend fun createWalkieChannel(token: String, name: String) =
    api.createWalkieChannel(bearer(token), WalkieChannelCreateRequest(name.trim()))

  suspend fun joinWalkieChannel(token: String, channelId: String) =
    api.joinWalkieChannel(bearer(token), channelId)

  suspend fun leaveWalkieChannel(token: String, channelId: String) =
    api.leaveWalkieChannel(bearer(token), channelId)

  suspend fun deleteWalkieChannel(token: String, channelId: String) {
    api.deleteWalkieChannel(bearer(token), channelId)
  }

  suspend fun runLab2(token: String) = api.runLab2(bearer(token))

  suspend fun getLastLab2(token: String) = api.getLastLab2(bearer(token))

  /**
   * The key is looked up by the sender's user id. Senders missing from the map fall back to the
   * first key in it, or to null when the map is empty. Each of the three decrypt outcomes is
   * written into the ciphertext field: plaintext, a fixed warning text, or the raw content.
   */
  private fun decryptRemoteMessage(remote: MessageResponse, peerPublicKeysByUserId: Map<String, String>): MessageResponse {
    val peerKey = peerPublicKeysByUserId[remote.senderUserId] ?: peerPublicKeysByUserId.values.firstOrNull()
    return when (val result = e2eeService.decryptFrom(
      peerPublicKeyBase64 = peerKey,
      conversationId = remote.conversationId,
      senderUserId = remote.senderUserId,
      ciphertext = remote.ciphertext
    )) {
      is E2eeService.DecryptResult.Ok -> remote.copy(ciphertext = result.plainText)
      is E2eeService.DecryptResult.Unverifiable -> remote.copy(ciphertext = "⚠️ mensaje cifrado no verificable")
      is E2eeService.DecryptResult.NotEncrypted -> remote.copy(ciphertext = result.raw)
    }
  }

  /**
   * Builds the Authorization header value used by every authenticated call above.
   */
  private fun bearer(token: String): String = "Bearer $token"
}
