package com.britelor.app.walkie

import android.os.Handler
import android.os.Looper
import com.britelor.app.api.ApiFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * Walkie-talkie relay socket: JSON text frames on "walkie/ws" under the (possibly overridden) base
 * URL, with http mapped to ws and https to wss. Callbacks run on the main thread. Only the
 * socket from the latest connect() reports anything; an old one being closed stays silent, and so
 * does a socket closed by disconnect().
 */
class WalkieRealtimeClient(
    baseUrl: String,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onAuthFailure: () -> Unit,
    private val onChannelJoined: (String) -> Unit,
    private val onStreamStart: (channelId: String, sessionId: String, senderUserId: String, keys: Map<String, String>) -> Unit,
    private val onStreamChunk: (channelId: String, sessionId: String, seq: Int, senderUserId: String, payload: String) -> Unit,
    private val onStreamEnd: (channelId: String, sessionId: String, senderUserId: String) -> Unit,
    private val onSpeakerBusy: (channelId: String, speakerUserId: String) -> Unit,
    private val onServerError: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val url = ApiFactory.baseUrl(baseUrl).replaceFirst(Regex("^http"), "ws") + "walkie/ws"
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var socket: WebSocket? = null
    private var connected = false

    /** Closes any previous socket first; the outcome arrives as onConnected, onAuthFailure or onError. */
    fun connect(token: String) {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        val previous = synchronized(lock) {
            val old = socket
            connected = false
            socket = client.newWebSocket(request, Listener())
            old
        }
        previous?.close(1000, "reconnect")
    }

    fun disconnect() {
        val previous = synchronized(lock) {
            val old = socket
            socket = null
            connected = false
            old
        }
        previous?.close(1000, "bye")
    }

    /** The answer comes as onChannelJoined, or onServerError("not_joined"). */
    fun subscribe(channelId: String): Boolean = send(mapOf("type" to "subscribe", "channelId" to channelId))

    fun sendPttStart(channelId: String, sessionId: String, wrappedKeys: Map<String, String>): Boolean =
        send(mapOf("type" to "ptt_start", "channelId" to channelId, "sessionId" to sessionId, "keys" to wrappedKeys))

    fun sendPttChunk(channelId: String, sessionId: String, seq: Int, payload: String): Boolean =
        send(mapOf("type" to "ptt_chunk", "channelId" to channelId, "sessionId" to sessionId, "seq" to seq, "payload" to payload))

    fun sendPttEnd(channelId: String, sessionId: String): Boolean =
        send(mapOf("type" to "ptt_end", "channelId" to channelId, "sessionId" to sessionId))

    /** False when no socket is open or OkHttp refused to queue the frame. */
    private fun send(frame: Map<String, Any>): Boolean {
        val ws = synchronized(lock) { if (connected) socket else null } ?: return false
        return ws.send(gson.toJson(frame))
    }

    private fun isCurrent(ws: WebSocket): Boolean = synchronized(lock) { ws === socket }

    /** Drops ws as the current socket; true when it was the current one. */
    private fun release(ws: WebSocket): Boolean = synchronized(lock) {
        if (ws !== socket) return false
        socket = null
        connected = false
        true
    }

    private fun handleFrame(text: String) {
        val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        val type = frame?.text("type")
        // Fields are read first, so an exception thrown by a callback is not taken for a bad frame.
        val event = if (frame == null || type == null) null else runCatching { eventFor(type, frame) }.getOrNull()
        main.post { if (event == null) onServerError("malformed frame: ${text.take(80)}") else event() }
    }

    /** Reads every field that the frame type needs; throws when one is missing. */
    private fun eventFor(type: String, frame: JsonObject): () -> Unit {
        when (type) {
            "subscribed" -> {
                val channelId = frame.required("channelId")
                return { onChannelJoined(channelId) }
            }
            "stream_start" -> {
                val channelId = frame.required("channelId")
                val sessionId = frame.required("sessionId")
                val sender = frame.required("senderUserId")
                val keys = frame.getAsJsonObject("keys")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
                return { onStreamStart(channelId, sessionId, sender, keys) }
            }
            "stream_chunk" -> {
                val channelId = frame.required("channelId")
                val sessionId = frame.required("sessionId")
                val seq = frame.get("seq").asInt
                val sender = frame.required("senderUserId")
                val payload = frame.required("payload")
                return { onStreamChunk(channelId, sessionId, seq, sender, payload) }
            }
            "stream_end" -> {
                val channelId = frame.required("channelId")
                val sessionId = frame.required("sessionId")
                val sender = frame.required("senderUserId")
                return { onStreamEnd(channelId, sessionId, sender) }
            }
            "busy" -> {
                val channelId = frame.required("channelId")
                val speaker = frame.required("speakerUserId")
                return { onSpeakerBusy(channelId, speaker) }
            }
            "error" -> {
                val message = frame.text("message") ?: "error"
                return { onServerError(message) }
            }
            // pong, and any frame type this client does not know, needs nothing.
            else -> return {}
        }
    }

    private fun JsonObject.text(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.required(name: String): String =
        text(name) ?: throw IllegalArgumentException("missing $name")

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val current = synchronized(lock) {
                (webSocket === socket).also { if (it) connected = true }
            }
            if (current) main.post(onConnected)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isCurrent(webSocket)) handleFrame(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (release(webSocket)) main.post(onDisconnected)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!release(webSocket)) return
            if (response?.code == 401) {
                main.post(onAuthFailure)
            } else {
                main.post { onError(t.message ?: t.javaClass.simpleName) }
            }
        }
    }
}
