// Backend stand-in for Britelor: an in-memory replacement for the real backend server, which can't
// be had here. It is not the real server; this part relays walkie-talkie frames between sockets.
package com.britelor.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Sockets, their subscriptions and the speaker of each channel. Every change happens under the
 * state's monitor; WebSocket.send only queues, so sending while holding it is fine.
 */
internal class WalkieRelay(private val state: StubState) {
    private class Peer(val userId: String, val socket: WebSocket) {
        var channelId: String? = null
    }
    private class Talk(val peer: Peer, val sessionId: String)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val peers = mutableMapOf<WebSocket, Peer>()
    private val speakers = mutableMapOf<String, Talk>() // channelId -> active session

    /** The upgrade answer for an authenticated user. */
    fun upgrade(userId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(state) { peers[webSocket] = Peer(userId, webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(state) { peers[webSocket]?.let { handle(it, text) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    })

    fun openSockets(userId: String): Int = synchronized(state) { peers.values.count { it.userId == userId } }

    /** Drops the matching users' subscriptions to the channel (after a leave or a delete). */
    fun unsubscribe(channelId: String, user: (String) -> Boolean) {
        synchronized(state) { peers.values.filter { it.channelId == channelId && user(it.userId) }.forEach { leave(it) } }
    }

    private fun gone(socket: WebSocket) {
        synchronized(state) { peers.remove(socket)?.let { leave(it) } }
    }

    /** Ends the peer's session in its channel, if it is the speaker there, and unsubscribes it. */
    private fun leave(peer: Peer) {
        val channelId = peer.channelId ?: return
        speakers[channelId]?.takeIf { it.peer === peer }?.let { endTalk(channelId, it) }
        peer.channelId = null
    }

    private fun endTalk(channelId: String, talk: Talk) {
        speakers.remove(channelId)
        relay(talk.peer, "type" to "stream_end", "channelId" to channelId, "sessionId" to talk.sessionId, "senderUserId" to talk.peer.userId)
    }

    private fun send(peer: Peer, vararg fields: Pair<String, Any?>) {
        peer.socket.send(gson.toJson(linkedMapOf(*fields)))
    }

    /** Sends to every other socket subscribed to the sender's channel. */
    private fun relay(from: Peer, vararg fields: Pair<String, Any?>) {
        val text = gson.toJson(linkedMapOf(*fields))
        val channelId = fields.first { it.first == "channelId" }.second
        peers.values.filter { it !== from && it.channelId == channelId }.forEach { it.socket.send(text) }
    }

    private fun handle(peer: Peer, text: String) {
        val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        val type = frame?.optStr("type")
        if (frame == null || type == null) return send(peer, "type" to "error", "message" to "bad_frame")
        if (type == "ping") return send(peer, "type" to "pong")
        val channelId = frame.optStr("channelId")
            ?: return send(peer, "type" to "error", "message" to "bad_frame")
        when (type) {
            "subscribe" -> subscribe(peer, channelId)
            "ptt_start" -> {
                val sessionId = frame.optStr("sessionId") ?: return send(peer, "type" to "error", "message" to "bad_frame")
                start(peer, channelId, sessionId, frame.getAsJsonObject("keys") ?: JsonObject())
            }
            "ptt_chunk" -> {
                val talk = speakers[channelId]
                val seq = frame.get("seq")?.takeIf { it.isJsonPrimitive }?.asInt
                val payload = frame.optStr("payload")
                if (seq == null || payload == null) return send(peer, "type" to "error", "message" to "bad_frame")
                // Chunks of a session that is not the channel's active one are dropped.
                if (talk?.peer === peer && talk.sessionId == frame.optStr("sessionId")) {
                    relay(peer, "type" to "stream_chunk", "channelId" to channelId, "sessionId" to talk.sessionId,
                        "seq" to seq, "senderUserId" to peer.userId, "payload" to payload)
                }
            }
            "ptt_end" -> {
                val talk = speakers[channelId]
                if (talk?.peer === peer && talk.sessionId == frame.optStr("sessionId")) endTalk(channelId, talk)
            }
            else -> send(peer, "type" to "error", "message" to "unknown_type")
        }
    }

    private fun subscribe(peer: Peer, channelId: String) {
        if (!state.isChannelMember(peer.userId, channelId)) {
            return send(peer, "type" to "error", "message" to "not_joined", "channelId" to channelId)
        }
        if (peer.channelId != channelId) leave(peer)
        peer.channelId = channelId
        send(peer, "type" to "subscribed", "channelId" to channelId)
    }

    private fun start(peer: Peer, channelId: String, sessionId: String, keys: JsonObject) {
        if (peer.channelId != channelId) {
            return send(peer, "type" to "error", "message" to "not_subscribed", "channelId" to channelId)
        }
        val current = speakers[channelId]
        if (current != null && current.peer !== peer) {
            return send(peer, "type" to "busy", "channelId" to channelId, "speakerUserId" to current.peer.userId)
        }
        // A new start from the speaker's own socket ends its previous session first.
        if (current != null) endTalk(channelId, current)
        speakers[channelId] = Talk(peer, sessionId)
        relay(peer, "type" to "stream_start", "channelId" to channelId, "sessionId" to sessionId, "senderUserId" to peer.userId, "keys" to keys)
    }
}
