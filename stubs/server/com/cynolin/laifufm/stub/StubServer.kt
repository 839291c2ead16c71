/*
 * Stand-in of the app's servers (not the app's code): one small HTTP server on 127.0.0.1 that
 * answers the app server (/app-server/api/...), the user server (/user/api/v1/...), the click log
 * (/v1/clicklog), the share tracking (/api/blessing_2026/api/v1/track) and its own static files
 * (/static/...: audio, subtitles, images, uploads), and on the same port the voice WebSocket
 * (/voice/ws, VoiceWs). Every host of the app is pointed at it, so it
 * routes by path prefix. State is in memory (StubState), seeded from its own small catalogue.
 * Answers use the app's envelope {code, msg, data}, code 0 = ok; a missing or unknown Bearer token
 * on an endpoint that needs a user answers code 401.
 */
package com.cynolin.laifufm.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer with a non-zero code in the envelope. */
class ApiError(val code: Int, msg: String) : Exception(msg)

typealias Handler = (Call) -> Any?

/** One request: path, query and JSON body merged for reading, and the caller's user. */
class Call(val ex: HttpExchange, val state: StubState, val raw: ByteArray) {
    val path: String = ex.requestURI.path
    val method: String = ex.requestMethod
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').dec() to kv.substringAfter('=', "").dec() }
    val body: JsonObject = runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrElse { JsonObject() }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val userOrNull: UserRec? get() = state.userByToken(token)
    val user: UserRec get() = userOrNull ?: throw ApiError(401, "auth fail")

    fun el(k: String): JsonElement? = body.get(k)?.takeUnless { it.isJsonNull } ?: query[k]?.let(::JsonPrimitive)
    fun str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
    fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
    fun bool(k: String): Boolean? = str(k)?.let { it == "true" || it == "1" }
    fun arr(k: String): List<JsonElement> = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
    fun need(k: String): String = str(k) ?: throw ApiError(400, "missing $k")

    /** Paging as the app sends it: from/cursor is an offset ("" = start), size/count a page size. */
    fun <T> page(items: List<T>, fromKey: String = "from", sizeKey: String = "size", def: Int = 10): Pair<List<T>, String> {
        val from = str(fromKey)?.toIntOrNull() ?: 0
        val size = (int(sizeKey) ?: def).coerceAtLeast(1)
        val next = from + size
        return items.drop(from).take(size) to (if (next < items.size) next.toString() else "")
    }

    private fun String.dec() = URLDecoder.decode(this, "UTF-8")
}

class StubServer(private val port: Int = 0) {
    val state = StubState()
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = HashMap<String, Handler>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val voice = VoiceWs(state)
    private var front: java.net.ServerSocket? = null

    init {
        appServerRoutes(routes)
        appServerUserRoutes(routes)
        userServerRoutes(routes)
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:PORT. */
    fun start(): String {
        // The HTTP server and the voice WebSocket (VoiceWs) listen inside; the front port hands each connection on.
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        pool = Executors.newCachedThreadPool().also { srv.executor = it }
        srv.start()
        server = srv
        front = VoiceWs.front(port, srv.address.port, voice.startAndWait())
        state.baseUrl = "http://127.0.0.1:${front!!.localPort}"
        return state.baseUrl
    }

    fun stop() {
        server?.stop(0)
        front?.close()
        voice.stop()
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestBody.readBytes()
        val path = ex.requestURI.path
        if (path.startsWith("/static/")) {
            val file = synchronized(state) { state.staticFile(path.removePrefix("/static/")) }
            if (file == null) send(ex, 404, "text/plain", "not found".toByteArray())
            else send(ex, 200, file.first, file.second)
            return
        }
        val handler = routes[path.trimEnd('/')]
        val (status, envelope) = try {
            if (handler == null) 404 to mapOf("code" to 404, "msg" to "no such endpoint: $path")
            else 200 to mapOf("code" to 0, "msg" to "ok", "data" to synchronized(state) { handler(Call(ex, state, raw)) })
        } catch (e: ApiError) {
            200 to mapOf("code" to e.code, "msg" to e.message)
        } catch (e: Exception) {
            500 to mapOf("code" to 500, "msg" to e.toString())
        }
        send(ex, status, "application/json; charset=utf-8", gson.toJson(envelope).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val base = StubServer(System.getProperty("stub.port")?.toInt() ?: 0).start()
    println(base)
}
