// Backend stand-in for Britelor: an in-memory replacement for the real backend server, which can't
// be had here. It is not the real server; it follows the shared API design and nothing more.
package com.britelor.stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

/** An account given at start. */
data class StubUser(val username: String, val password: String, val role: String = "user")

/** One recorded POST diagnostics body, with who sent it and when. */
data class StubDiagnostic(val userId: String, val username: String, val at: String, val body: JsonElement)

/** An answer other than 2xx; the router turns it into the status and {"error": message}. */
internal class HttpError(val code: Int, message: String, val retryAfterSeconds: Long? = null) : RuntimeException(message)

internal typealias Json = Map<String, Any?>

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun stamp(at: Instant): String = STAMP.format(at)

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun fingerprint(publicKey: String): String = sha256Hex(publicKey.toByteArray(Charsets.UTF_8))

internal fun JsonObject.str(name: String): String =
    optStr(name)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "missing $name")

internal fun JsonObject.optStr(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * All state, guarded by this object's monitor: every public function locks it, and so does the
 * walkie relay, so requests from different connection threads see one consistent state.
 */
internal class StubState(users: List<StubUser>, private val tokenTtl: Duration, private val clock: () -> Instant) {
    private class User(val id: String, val name: String, val password: String, val role: String)
    private class Token(val userId: String, val expiresAt: Instant)
    private class Device(val id: String, val userId: String, val name: String, val platform: String, val createdAt: Instant)
    private class Key(val id: String, val userId: String, val deviceId: String, val publicKey: String, val createdAt: Instant) {
        val fingerprint = fingerprint(publicKey)
    }
    private class Conversation(val id: String, val memberIds: List<String>, val createdAt: Instant)
    private class Message(
        val id: String, val conversationId: String, val senderId: String, val senderDeviceId: String?,
        val type: String, val ciphertext: String, val burnMode: String, val burnAfterSeconds: Int?,
        val createdAt: Instant, val recipients: Set<String>,
    ) {
        val deliveredTo = mutableSetOf<String>()
        val readOn = mutableSetOf<Pair<String, String>>() // (userId, deviceId)
    }
    private class Invitation(val id: String, val code: String, val inviterId: String, val expiresAt: Instant) {
        var usedBy: String? = null
    }
    private class Verified(val fingerprint: String, val at: Instant)
    private class ClientOp(val id: String, val createdAt: Instant, val deviceId: String, val action: String, val payload: JsonElement?) {
        var status = "pending"
        var note: String? = null
    }
    private class Channel(val id: String, val name: String, val createdBy: String?, val createdAt: Instant) {
        val members = linkedSetOf<String>()
        val isBase get() = createdBy == null
    }

    private val random = SecureRandom()
    private var lastStamp = Instant.EPOCH
    private val users = users.map { User(UUID.randomUUID().toString(), it.username, it.password, it.role) }
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val devices = mutableListOf<Device>()
    private val keys = mutableListOf<Key>()
    private val conversations = mutableListOf<Conversation>()
    private val messages = mutableListOf<Message>()
    private val messageByClientId = mutableMapOf<Pair<String, String>, Message>()
    private val sendTimes = mutableMapOf<String, ArrayDeque<Instant>>()
    private val invitations = mutableMapOf<String, Invitation>()
    private val failedAccepts = mutableMapOf<String, ArrayDeque<Instant>>()
    private val verified = mutableMapOf<String, LinkedHashMap<String, Verified>>()
    private val diagnostics = mutableListOf<StubDiagnostic>()
    private val clientOps = mutableListOf<ClientOp>()
    private val channels = mutableListOf<Channel>()
    private val lastLab2 = mutableMapOf<String, Json>()
    private val vpnAddresses = mutableMapOf<String, Int>()
    val relay = WalkieRelay(this)

    init {
        channels += Channel(UUID.randomUUID().toString(), "General", null, now())
    }

    /** Strictly increasing milliseconds, so stamps order every event and cursors as strings too. */
    fun now(): Instant = synchronized(this) {
        val t = clock().truncatedTo(ChronoUnit.MILLIS)
        lastStamp = if (t.isAfter(lastStamp)) t else lastStamp.plusMillis(1)
        lastStamp
    }

    private fun newToken(): String = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
    private fun user(id: String) = users.first { it.id == id }
    private fun findUser(ref: String) = users.firstOrNull { it.id == ref } ?: users.firstOrNull { it.name.equals(ref, ignoreCase = true) }
    private fun newestKeys(userId: String) = keys.filter { it.userId == userId }.sortedByDescending { it.createdAt }
    private fun hasKey(userId: String) = keys.any { it.userId == userId }
    private fun ownDevice(userId: String, deviceId: String) = devices.firstOrNull { it.id == deviceId && it.userId == userId }
    private fun memberConversation(userId: String, id: String) =
        conversations.firstOrNull { it.id == id && userId in it.memberIds } ?: throw HttpError(404, "no such conversation")

    // --- auth ---

    private fun session(userId: String): Json {
        val access = newToken()
        val refresh = newToken()
        val now = now()
        accessTokens[access] = Token(userId, now.plus(tokenTtl))
        refreshTokens[refresh] = Token(userId, now.plus(REFRESH_TTL))
        return linkedMapOf("accessToken" to access, "refreshToken" to refresh)
    }

    fun login(body: JsonObject): Json = synchronized(this) {
        val u = users.firstOrNull { it.name == body.optStr("username") && it.password == body.optStr("password") }
            ?: throw HttpError(401, "bad credentials")
        session(u.id) + ("user" to linkedMapOf("id" to u.id, "username" to u.name, "role" to u.role))
    }

    fun refresh(body: JsonObject): Json = synchronized(this) {
        val old = refreshTokens.remove(body.optStr("refreshToken") ?: "")
        if (old == null || !old.expiresAt.isAfter(now())) throw HttpError(401, "refresh token not valid")
        session(old.userId)
    }

    /** The user id behind "Bearer <accessToken>"; 401 when missing, unknown or expired. */
    fun authenticate(header: String?): String = synchronized(this) {
        val token = accessTokens[header?.removePrefix("Bearer ")?.trim() ?: ""]
        if (token == null || !token.expiresAt.isAfter(now())) throw HttpError(401, "not authenticated")
        token.userId
    }

    fun logout(userId: String, header: String?, body: JsonObject): Json? = synchronized(this) {
        accessTokens.remove(header?.removePrefix("Bearer ")?.trim())
        val refresh = body.optStr("refreshToken")
        if (refreshTokens[refresh]?.userId == userId) refreshTokens.remove(refresh)
        null
    }

    // --- devices and keys ---

    fun registerDevice(userId: String, body: JsonObject): Json = synchronized(this) {
        val d = Device(UUID.randomUUID().toString(), userId, body.str("deviceName"), body.str("platform"), now())
        devices += d
        linkedMapOf("id" to d.id, "userId" to userId, "deviceName" to d.name, "platform" to d.platform, "createdAt" to stamp(d.createdAt))
    }

    fun uploadKey(userId: String, body: JsonObject): Json = synchronized(this) {
        val deviceId = body.str("deviceId")
        ownDevice(userId, deviceId) ?: throw HttpError(404, "no such device")
        keys.removeAll { it.deviceId == deviceId }
        val k = Key(UUID.randomUUID().toString(), userId, deviceId, body.str("publicKey"), now())
        keys += k
        linkedMapOf("id" to k.id, "userId" to userId, "deviceId" to deviceId, "fingerprint" to k.fingerprint, "createdAt" to stamp(k.createdAt))
    }

    fun publicKey(ref: String): Json = synchronized(this) {
        val key = findUser(ref)?.let { newestKeys(it.id).firstOrNull() } ?: throw HttpError(404, "no key")
        linkedMapOf("publicKey" to key.publicKey, "fingerprint" to key.fingerprint)
    }

    fun revokeOtherKeys(userId: String, body: JsonObject): Json = synchronized(this) {
        val keep = body.str("keepDeviceId")
        keys.removeAll { it.userId == userId && it.deviceId != keep }
        linkedMapOf("success" to true, "keepDeviceId" to keep)
    }

    // --- conversations and messages ---

    private fun conversationJson(c: Conversation): Json =
        linkedMapOf("id" to c.id, "memberUserIds" to c.memberIds, "createdAt" to stamp(c.createdAt))

    /** Returns the caller's conversation with exactly these members, creating it when there is none. */
    private fun conversationOf(memberIds: List<String>): Conversation =
        conversations.firstOrNull { it.memberIds.toSet() == memberIds.toSet() }
            ?: Conversation(UUID.randomUUID().toString(), memberIds, now()).also { conversations += it }

    fun listConversations(userId: String): Json = synchronized(this) {
        mapOf("items" to conversations.filter { userId in it.memberIds }.map(::conversationJson))
    }

    fun createConversation(userId: String, body: JsonObject): Json = synchronized(this) {
        val refs = body.getAsJsonArray("memberUserIds")?.map { it.asString } ?: throw HttpError(400, "missing memberUserIds")
        val others = refs.map { findUser(it.trim())?.id ?: throw HttpError(404, "unknown member $it") }.filter { it != userId }.distinct()
        if (others.isEmpty()) throw HttpError(400, "no other member")
        others.firstOrNull { !hasKey(it) }?.let { throw HttpError(409, "member ${user(it).name} has no published key") }
        conversationJson(conversationOf(listOf(userId) + others))
    }

    private fun messageJson(m: Message): Json = linkedMapOf(
        "id" to m.id, "conversationId" to m.conversationId, "senderUserId" to m.senderId, "senderDeviceId" to m.senderDeviceId,
        "messageType" to m.type, "ciphertext" to m.ciphertext, "burnMode" to m.burnMode,
        "burnAfterSeconds" to m.burnAfterSeconds, "createdAt" to stamp(m.createdAt),
    )

    fun listMessages(userId: String, conversationId: String): Json = synchronized(this) {
        memberConversation(userId, conversationId)
        val items = messages.filter { it.conversationId == conversationId }
        items.filter { it.senderId != userId }.forEach { it.deliveredTo += userId }
        mapOf("items" to items.map(::messageJson))
    }

    fun sendMessage(userId: String, body: JsonObject): Json = synchronized(this) {
        val now = now()
        val window = sendTimes.getOrPut(userId) { ArrayDeque() }
        while (window.isNotEmpty() && !window.first().isAfter(now.minus(SEND_WINDOW))) window.removeFirst()
        if (window.size >= SEND_LIMIT) {
            val wait = Duration.between(now, window.first().plus(SEND_WINDOW)).toMillis()
            throw HttpError(429, "too many messages", retryAfterSeconds = maxOf(1L, (wait + 999) / 1000))
        }
        window.addLast(now)
        val conversation = memberConversation(userId, body.str("conversationId"))
        val clientId = body.optStr("clientMessageId")
        if (clientId != null) messageByClientId[userId to clientId]?.let { return messageJson(it) }
        val ciphertext = body.str("ciphertext")
        if (ciphertext.toByteArray(Charsets.UTF_8).size > MAX_CIPHERTEXT) throw HttpError(413, "ciphertext too large")
        val recipients = conversation.memberIds.filter { it != userId }
        recipients.firstOrNull { !hasKey(it) }?.let { throw HttpError(409, "member ${user(it).name} has no published key") }
        val m = Message(
            UUID.randomUUID().toString(), conversation.id, userId, body.optStr("senderDeviceId"), body.str("messageType"),
            ciphertext, body.str("burnMode"), body.get("burnAfterSeconds")?.takeIf { it.isJsonPrimitive }?.asInt,
            now, recipients.toSet(),
        )
        messages += m
        if (clientId != null) messageByClientId[userId to clientId] = m
        messageJson(m)
    }

    private fun visibleMessage(userId: String, messageId: String): Message =
        messages.firstOrNull { it.id == messageId }?.takeIf { m -> conversations.any { it.id == m.conversationId && userId in it.memberIds } }
            ?: throw HttpError(404, "no such message")

    fun markRead(userId: String, messageId: String, body: JsonObject): Json? = synchronized(this) {
        val m = visibleMessage(userId, messageId)
        val deviceId = body.str("deviceId")
        ownDevice(userId, deviceId) ?: throw HttpError(404, "no such device")
        if (userId in m.recipients) {
            m.deliveredTo += userId
            m.readOn += userId to deviceId
        }
        null
    }

    fun messageStatus(userId: String, messageId: String): Json = synchronized(this) {
        val m = visibleMessage(userId, messageId)
        val total = m.recipients.size
        val delivered = m.deliveredTo.size
        val read = m.readOn.map { it.first }.toSet().size
        val status = when {
            total > 0 && read == total -> "read"
            total > 0 && delivered == total -> "delivered"
            else -> "sent"
        }
        linkedMapOf("messageId" to m.id, "recipientCount" to total, "deliveredCount" to delivered, "readCount" to read, "status" to status)
    }

    // --- invitations ---

    fun generateInvitation(userId: String): Json = synchronized(this) {
        var code: String
        do {
            code = String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })
        } while (code in invitations)
        val inv = Invitation(UUID.randomUUID().toString(), code, userId, now().plus(INVITATION_TTL))
        invitations[code] = inv
        linkedMapOf("id" to inv.id, "code" to code, "expiresAt" to stamp(inv.expiresAt), "qrPayload" to "britelor://invite?code=$code")
    }

    fun acceptInvitation(userId: String, body: JsonObject): Json = synchronized(this) {
        val now = now()
        val failures = failedAccepts.getOrPut(userId) { ArrayDeque() }
        while (failures.isNotEmpty() && !failures.first().isAfter(now.minus(ACCEPT_WINDOW))) failures.removeFirst()
        if (failures.size >= ACCEPT_FAILURE_LIMIT) throw HttpError(429, "too many failed attempts", retryAfterSeconds = ACCEPT_WINDOW.seconds)
        val inv = invitations[body.str("code").trim().uppercase()]
        val failure = when {
            inv == null -> HttpError(404, "unknown code")
            inv.inviterId == userId -> HttpError(409, "own code")
            inv.usedBy != null -> HttpError(409, "code already used")
            !inv.expiresAt.isAfter(now) -> HttpError(410, "code expired")
            else -> null
        }
        if (failure != null) {
            failures.addLast(now)
            throw failure
        }
        inv!!.usedBy = userId
        conversationJson(conversationOf(listOf(inv.inviterId, userId)))
    }

    // --- trust ---

    fun handshake(userId: String, conversationId: String): Json = synchronized(this) {
        val c = memberConversation(userId, conversationId)
        val peers = c.memberIds.filter { it != userId }
        val peerKeys = peers.flatMap { newestKeys(it) }.map {
            linkedMapOf("userId" to it.userId, "deviceId" to it.deviceId, "publicKey" to it.publicKey, "createdAt" to stamp(it.createdAt), "fingerprint" to it.fingerprint)
        }
        linkedMapOf(
            "conversationId" to c.id, "memberIds" to c.memberIds, "peerKeyCount" to peerKeys.size,
            "peersReady" to peers.all(::hasKey), "peerKeys" to peerKeys,
        )
    }

    fun safetyCode(userId: String, conversationId: String): Json = synchronized(this) {
        val c = memberConversation(userId, conversationId)
        val lines = c.memberIds.map { id ->
            val key = newestKeys(id).firstOrNull() ?: throw HttpError(409, "member ${user(id).name} has no key")
            "$id:${key.publicKey}"
        }.sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest(lines.joinToString("\n").toByteArray(Charsets.UTF_8))
        val digits = BigInteger(1, digest).mod(BigInteger.TEN.pow(60)).toString().padStart(60, '0')
        linkedMapOf(
            "conversationId" to c.id, "safetyCode" to digits.chunked(5).joinToString(" "),
            "qrPayload" to "britelor-safety:v1:${c.id}:${digest.joinToString("") { "%02x".format(it) }}",
            "memberCount" to c.memberIds.size,
        )
    }

    fun verifyPeer(userId: String, body: JsonObject): Json = synchronized(this) {
        val peer = findUser(body.str("peerUserId")) ?: throw HttpError(404, "unknown peer")
        val peerKeys = newestKeys(peer.id).ifEmpty { throw HttpError(404, "peer has no key") }
        val fp = body.str("fingerprint").trim().lowercase()
        if (peerKeys.none { it.fingerprint == fp }) throw HttpError(409, "fingerprint does not match")
        verified.getOrPut(userId) { LinkedHashMap() }[peer.id] = Verified(fp, now())
        linkedMapOf("success" to true, "peerUserId" to peer.id, "fingerprint" to fp)
    }

    fun verifiedPeers(userId: String): Json = synchronized(this) {
        mapOf("items" to verified[userId].orEmpty().map { (peerId, v) ->
            linkedMapOf("peerUserId" to peerId, "peerUsername" to user(peerId).name, "fingerprint" to v.fingerprint, "verifiedAt" to stamp(v.at))
        })
    }

    // --- notifications, diagnostics, client ops ---

    fun notifications(userId: String, since: String?): Json = synchronized(this) {
        val from = since?.let {
            runCatching { OffsetDateTime.parse(it).toInstant() }.getOrElse { throw HttpError(400, "since is not an ISO-8601 instant") }
        }
        val events = if (from == null) emptyList() else conversations.filter { userId in it.memberIds }.mapNotNull { c ->
            val fresh = messages.filter { it.conversationId == c.id && it.senderId != userId && it.createdAt.isAfter(from) }
            if (fresh.isEmpty()) null
            else linkedMapOf("conversationId" to c.id, "count" to fresh.size, "lastAt" to stamp(fresh.maxOf { it.createdAt }))
        }
        linkedMapOf("cursor" to stamp(now()), "events" to events)
    }

    fun recordDiagnostics(userId: String, body: JsonElement): Json? = synchronized(this) {
        diagnostics += StubDiagnostic(userId, user(userId).name, stamp(now()), body)
        null
    }

    fun diagnostics(): List<StubDiagnostic> = synchronized(this) { diagnostics.toList() }

    private fun clientOpJson(op: ClientOp): Json = linkedMapOf(
        "id" to op.id, "createdAt" to stamp(op.createdAt), "createdByUserId" to ADMIN_ID, "deviceId" to op.deviceId,
        "action" to op.action, "payload" to op.payload, "status" to op.status, "note" to op.note,
    )

    fun queueClientOp(deviceId: String, action: String, payload: JsonElement?): Json = synchronized(this) {
        if (devices.none { it.id == deviceId }) throw HttpError(404, "no such device")
        if (action.isBlank()) throw HttpError(400, "missing action")
        val op = ClientOp(UUID.randomUUID().toString(), now(), deviceId, action, payload?.takeIf { it.isJsonObject })
        clientOps += op
        clientOpJson(op)
    }

    fun allClientOps(): Json = synchronized(this) { mapOf("items" to clientOps.map(::clientOpJson)) }

    fun pendingClientOps(userId: String, deviceId: String): Json = synchronized(this) {
        ownDevice(userId, deviceId) ?: throw HttpError(404, "no such device")
        mapOf("items" to clientOps.filter { it.deviceId == deviceId && it.status == "pending" }.map(::clientOpJson))
    }

    fun ackClientOp(userId: String, commandId: String, body: JsonObject): Json? = synchronized(this) {
        val op = clientOps.firstOrNull { it.id == commandId && ownDevice(userId, it.deviceId) != null }
            ?: throw HttpError(404, "no such command")
        op.status = "acked"
        op.note = body.optStr("note")
        null
    }

    // --- walkie channels ---

    private fun channel(id: String) = channels.firstOrNull { it.id == id } ?: throw HttpError(404, "no such channel")

    private fun channelJson(userId: String, ch: Channel): Json = linkedMapOf(
        "id" to ch.id, "name" to ch.name, "memberCount" to ch.members.size, "joined" to (userId in ch.members),
        "createdAt" to stamp(ch.createdAt), "canDelete" to (ch.createdBy == userId), "isBase" to ch.isBase,
    )

    fun isChannelMember(userId: String, channelId: String): Boolean =
        synchronized(this) { channels.any { it.id == channelId && userId in it.members } }

    fun listChannels(userId: String): Json = synchronized(this) { mapOf("items" to channels.map { channelJson(userId, it) }) }

    fun createChannel(userId: String, body: JsonObject): Json = synchronized(this) {
        val name = body.optStr("name")?.trim().orEmpty().ifEmpty { throw HttpError(400, "blank name") }
        val ch = Channel(UUID.randomUUID().toString(), name, userId, now())
        ch.members += userId
        channels += ch
        channelJson(userId, ch)
    }

    fun joinChannel(userId: String, channelId: String): Json = synchronized(this) {
        val ch = channel(channelId)
        ch.members += userId
        channelJson(userId, ch)
    }

    fun leaveChannel(userId: String, channelId: String): Json = synchronized(this) {
        val ch = channel(channelId)
        ch.members -= userId
        relay.unsubscribe(channelId) { it == userId }
        channelJson(userId, ch)
    }

    fun deleteChannel(userId: String, channelId: String): Json? = synchronized(this) {
        val ch = channel(channelId)
        if (ch.createdBy != userId) throw HttpError(403, "only the creator can delete this channel")
        channels -= ch
        relay.unsubscribe(channelId) { true }
        null
    }

    fun channelKeys(channelId: String): Json = synchronized(this) {
        val ch = channel(channelId)
        linkedMapOf("channelId" to ch.id, "members" to ch.members.mapNotNull { id ->
            newestKeys(id).firstOrNull()?.let { linkedMapOf("userId" to id, "publicKey" to it.publicKey) }
        })
    }

    // --- VPN ---

    fun provisionVpn(userId: String, server: Json): Json = synchronized(this) {
        val host = vpnAddresses.getOrPut(userId) { vpnAddresses.size + 2 }
        linkedMapOf(
            "serverId" to server["id"], "serverName" to server["name"], "endpoint" to server["endpoint"],
            "address" to "10.77.0.$host/32", "dns" to "10.77.0.1", "mtu" to 1420, "expiresAt" to stamp(now().plus(VPN_LEASE)),
        )
    }

    // --- Lab 2 ---

    fun runLab2(userId: String): Json = synchronized(this) {
        val startedAt = stamp(now())
        val steps = mutableListOf<Json>()
        fun step(name: String, ok: Boolean, detail: String) {
            steps += linkedMapOf("name" to name, "ok" to ok, "detail" to detail, "at" to stamp(now()))
        }
        val session = accessTokens.values.filter { it.userId == userId && it.expiresAt.isAfter(now()) }.maxOfOrNull { it.expiresAt }
        step("session", session != null, session?.let { "${user(userId).name}, access token valid until ${stamp(it)}" } ?: "no valid access token")
        val myDevices = devices.filter { it.userId == userId }
        step("device", myDevices.isNotEmpty(), "${myDevices.size} device(s) registered")
        val myKeys = newestKeys(userId)
        step("key", myKeys.isNotEmpty(), myKeys.firstOrNull()?.let { "fingerprint ${it.fingerprint}" } ?: "no key published")
        val mine = conversations.filter { userId in it.memberIds }
        step("conversations", mine.isNotEmpty(), "${mine.size} conversation(s)")
        val notReady = mine.filter { c -> c.memberIds.any { it != userId && !hasKey(it) } }
        step("peers_ready", notReady.isEmpty(), if (notReady.isEmpty()) "every peer has a key" else "waiting for keys in ${notReady.joinToString { it.id }}")
        val joined = channels.filter { userId in it.members }
        step("walkie_membership", joined.isNotEmpty(), if (joined.isEmpty()) "in no walkie channel" else "in ${joined.joinToString { it.name }}")
        val sockets = relay.openSockets(userId)
        step("walkie_socket", sockets > 0, "$sockets open socket(s)")
        val pending = clientOps.count { op -> op.status == "pending" && myDevices.any { it.id == op.deviceId } }
        step("client_ops", pending == 0, "$pending pending command(s)")
        val failed = steps.firstOrNull { it["ok"] == false }
        val result = linkedMapOf(
            "startedAt" to startedAt, "finishedAt" to stamp(now()), "status" to if (failed == null) "pass" else "fail",
            "error" to failed?.let { "${it["name"]}: ${it["detail"]}" }, "steps" to steps,
        )
        lastLab2[userId] = result
        result
    }

    fun lastLab2(userId: String): Json = synchronized(this) { lastLab2[userId] ?: throw HttpError(404, "no run yet") }

    private companion object {
        const val ADMIN_ID = "admin"
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val MAX_CIPHERTEXT = 512 * 1024
        const val SEND_LIMIT = 20
        const val ACCEPT_FAILURE_LIMIT = 10
        val SEND_WINDOW: Duration = Duration.ofSeconds(10)
        val ACCEPT_WINDOW: Duration = Duration.ofSeconds(60)
        val INVITATION_TTL: Duration = Duration.ofMinutes(10)
        val REFRESH_TTL: Duration = Duration.ofDays(30)
        val VPN_LEASE: Duration = Duration.ofHours(24)
    }
}
