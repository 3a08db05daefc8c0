// Backend stand-in for Britelor: an in-memory replacement for the real backend server, which can't
// be had here. It is not the real server; this part serves HTTP and the walkie WebSocket on one port.
package com.britelor.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The stand-in server. [baseUrl] is "http://127.0.0.1:PORT/api/v1/" once started. The OTA file is
 * [otaFile]'s bytes, or a small byte array derived from [otaVersion]. [clock] lets tests move time.
 */
class BackendStub(
    users: List<StubUser>,
    tokenTtlSeconds: Long = 900,
    private val otaVersion: String = "0.2.16",
    otaFile: File? = null,
    clock: () -> Instant = Instant::now,
) {
    private val state = StubState(users, Duration.ofSeconds(tokenTtlSeconds), clock)
    private val server = MockWebServer()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val otaName = "britelor-$otaVersion.apk"
    private val otaBytes = otaFile?.readBytes() ?: "Britelor stand-in package $otaVersion\n".repeat(64).toByteArray()
    private val otaSha256 = sha256Hex(otaBytes)
    private val publishedAt = stamp(state.now())
    private lateinit var vpnServers: List<Map<String, Any?>>

    // Built from the address, not server.url(), which would name the host "localhost".
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/api/v1/"

    fun start(port: Int = 0) {
        // A port that was free a moment ago: the offline VPN entry, whose connects are refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        server.dispatcher = Router()
        server.start(InetAddress.getByName("127.0.0.1"), port)
        vpnServers = listOf(
            linkedMapOf("id" to "local", "name" to "Local stand-in", "country" to "ZZ", "endpoint" to "127.0.0.1:${server.port}"),
            linkedMapOf("id" to "offline", "name" to "Offline stand-in", "country" to "ZZ", "endpoint" to "127.0.0.1:$closedPort"),
        )
    }

    fun shutdown() = server.shutdown()

    /** Queues a command for a registered device; returns the command id. */
    fun queueClientOp(deviceId: String, action: String, payload: Map<String, Any?>? = null): String =
        state.queueClientOp(deviceId, action, payload?.let(gson::toJsonTree))["id"] as String

    fun diagnostics(): List<StubDiagnostic> = state.diagnostics()

    private class Call(val request: RecordedRequest, val params: List<String>) {
        val auth: String? get() = request.getHeader("Authorization")
        val json: JsonElement by lazy {
            val text = request.body.readUtf8()
            if (text.isBlank()) JsonNull.INSTANCE
            else runCatching { JsonParser.parseString(text) }.getOrElse { throw HttpError(400, "body is not JSON") }
        }
        val body: JsonObject get() = json.takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "body must be a JSON object")
    }

    private class Route(val method: String, pattern: String, val handle: (Call) -> Any?) {
        val parts = pattern.split("/")
        fun match(method: String, path: List<String>): List<String>? {
            if (method != this.method || path.size != parts.size) return null
            if (parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) return null
            return parts.indices.filter { parts[it] == "*" }.map { path[it] }
        }
    }

    private fun user(call: Call) = state.authenticate(call.auth)

    private val routes = listOf(
        Route("POST", "auth/login") { state.login(it.body) },
        Route("POST", "auth/refresh") { state.refresh(it.body) },
        Route("POST", "auth/logout") { state.logout(user(it), it.auth, it.body) },
        Route("POST", "devices") { state.registerDevice(user(it), it.body) },
        Route("GET", "conversations") { state.listConversations(user(it)) },
        Route("POST", "conversations") { state.createConversation(user(it), it.body) },
        Route("GET", "conversations/*/messages") { state.listMessages(user(it), it.params[0]) },
        Route("GET", "conversations/*/handshake") { state.handshake(user(it), it.params[0]) },
        Route("GET", "conversations/*/safety-code") { state.safetyCode(user(it), it.params[0]) },
        Route("POST", "messages") { state.sendMessage(user(it), it.body) },
        Route("POST", "messages/*/read") { state.markRead(user(it), it.params[0], it.body) },
        Route("GET", "messages/*/status") { state.messageStatus(user(it), it.params[0]) },
        Route("POST", "invitations") { state.generateInvitation(user(it)) },
        Route("POST", "invitations/accept") { state.acceptInvitation(user(it), it.body) },
        Route("POST", "keys") { state.uploadKey(user(it), it.body) },
        Route("POST", "keys/revoke-others") { state.revokeOtherKeys(user(it), it.body) },
        Route("GET", "keys/*") { user(it); state.publicKey(it.params[0]) },
        Route("POST", "trust/verify") { state.verifyPeer(user(it), it.body) },
        Route("GET", "trust/verified") { state.verifiedPeers(user(it)) },
        Route("GET", "notifications") { state.notifications(user(it), it.request.requestUrl?.queryParameter("since")) },
        Route("POST", "diagnostics") { state.recordDiagnostics(user(it), it.json) },
        Route("GET", "client-ops/*") { state.pendingClientOps(user(it), it.params[0]) },
        Route("POST", "client-ops/*/ack") { state.ackClientOp(user(it), it.params[0], it.body) },
        Route("GET", "ota/manifest") { otaManifest() },
        Route("GET", "ota/files/*") { call ->
            if (call.params[0] != otaName) throw HttpError(404, "no such file")
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(otaBytes))
        },
        Route("GET", "walkie/channels") { state.listChannels(user(it)) },
        Route("POST", "walkie/channels") { state.createChannel(user(it), it.body) },
        Route("POST", "walkie/channels/*/join") { state.joinChannel(user(it), it.params[0]) },
        Route("POST", "walkie/channels/*/leave") { state.leaveChannel(user(it), it.params[0]) },
        Route("DELETE", "walkie/channels/*") { state.deleteChannel(user(it), it.params[0]) },
        Route("GET", "walkie/channels/*/keys") { user(it); state.channelKeys(it.params[0]) },
        Route("GET", "walkie/ws") { state.relay.upgrade(user(it)) },
        Route("POST", "lab2/run") { state.runLab2(user(it)) },
        Route("GET", "lab2/last") { state.lastLab2(user(it)) },
        Route("GET", "vpn/servers") { user(it); mapOf("items" to vpnServers) },
        Route("POST", "vpn/servers/*/provision") { call ->
            val userId = user(call)
            state.provisionVpn(userId, vpnServers.firstOrNull { it["id"] == call.params[0] } ?: throw HttpError(404, "no such server"))
        },
        // Stand-in administration, not part of the app's API.
        Route("POST", "admin/client-ops") {
            state.queueClientOp(it.body.str("deviceId"), it.body.str("action"), it.body.get("payload"))
        },
        Route("GET", "admin/client-ops") { state.allClientOps() },
        Route("GET", "admin/diagnostics") { mapOf("items" to state.diagnostics()) },
    )

    private fun otaManifest(): Map<String, Any?> = linkedMapOf(
        "app" to "britelor",
        "version" to otaVersion,
        "minSupported" to otaVersion.split(".").take(2).joinToString(".") + ".0",
        "apkUrl" to "${baseUrl}ota/files/$otaName",
        "mandatory" to false,
        "sha256" to otaSha256,
        "publishedAt" to publishedAt,
        "notes" to listOf("Stand-in package $otaName, ${otaBytes.size} bytes"),
    )

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer keeps every request for takeRequest(); nothing here reads them back.
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
            val segments = request.requestUrl?.pathSegments.orEmpty()
            if (segments.take(2) != listOf("api", "v1")) return error(HttpError(404, "no such path"))
            val path = segments.drop(2)
            return try {
                val (route, params) = routes.firstNotNullOfOrNull { r -> r.match(request.method ?: "", path)?.let { r to it } }
                    ?: throw HttpError(404, "no such path")
                when (val result = route.handle(Call(request, params))) {
                    null -> MockResponse().setResponseCode(204)
                    is MockResponse -> result
                    else -> json(200, result)
                }
            } catch (e: HttpError) {
                error(e)
            }
        }

        private fun json(code: Int, body: Any?) = MockResponse().setStatus("HTTP/1.1 $code ${REASONS[code] ?: "OK"}")
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(body))

        private fun error(e: HttpError) = json(e.code, mapOf("error" to e.message)).apply {
            e.retryAfterSeconds?.let { setHeader("Retry-After", it) }
        }
    }

    private companion object {
        val REASONS = mapOf(
            200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found",
            409 to "Conflict", 410 to "Gone", 413 to "Payload Too Large", 429 to "Too Many Requests",
        )
    }
}

/**
 * `--port N` (default 8765), `--user name:password[:role]` (repeatable, at least one),
 * `--token-ttl-seconds N` (default 900), `--ota-version V` (default 0.2.16), `--ota-file PATH`.
 */
fun main(args: Array<String>) {
    var port = 8765
    var ttl = 900L
    var otaVersion = "0.2.16"
    var otaFile: File? = null
    val users = mutableListOf<StubUser>()
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: usage("missing value for ${args[i - 1]}")
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = value().toIntOrNull() ?: usage("bad --port")
            "--token-ttl-seconds" -> ttl = value().toLongOrNull() ?: usage("bad --token-ttl-seconds")
            "--ota-version" -> otaVersion = value()
            "--ota-file" -> otaFile = File(value())
            "--user" -> {
                val parts = value().split(":")
                if (parts.size !in 2..3 || parts.any { it.isEmpty() }) usage("bad --user ${args[i]}")
                users += StubUser(parts[0], parts[1], parts.getOrElse(2) { "user" })
            }
            else -> usage("unknown argument ${args[i]}")
        }
        i++
    }
    if (users.isEmpty()) usage("give at least one --user")
    val stub = BackendStub(users, ttl, otaVersion, otaFile)
    stub.start(port)
    println("BACKEND_STUB listening on ${stub.baseUrl}")
    Thread.currentThread().join()
}

private fun usage(problem: String): Nothing {
    System.err.println("$problem\nusage: --user name:password[:role] ... [--port 8765] [--token-ttl-seconds 900] [--ota-version 0.2.16] [--ota-file PATH]")
    exitProcess(2)
}
