/*
 * Stand-in of the app's voice WebSocket (not the app's code): /voice/ws on the same port as the
 * HTTP stand-in (BaseApi.wsHost is the API host with the ws scheme). A front socket on the base
 * port hands each connection to the JDK HTTP server or, for a WebSocket upgrade, to this
 * Java-WebSocket server.
 *
 * What the app sends (binary frames, big-endian): a 41-byte state frame (type -3 start, -2 cancel,
 * -1 end; program id, time, position, volume, speed, speaker id) around data frames (type, seq,
 * payload length, payload): a typed turn's payload is JSON {text, scene}, a spoken one 16 kHz mono
 * 16-bit PCM. At the end of a turn it answers with JSON text frames {header{type, program_id},
 * payload{action, value, ...}}, computed from what it got: a "control" message for a player
 * command it recognises in the text, an "ra" (call_recommend) message naming a program of its
 * catalogue for "find me ...", a
 * "create" message with a new program (polled through program/poll) for "make me ...", else a
 * "subtitle" line of the host echoing the text; a recording gets a subtitle that says how long and
 * how loud it was, or an "error" when it was silent. The custom-host turns (data types 12-15) get
 * the hosts' guide chat, the program made, or a recorded voice sample's cloned voice (customHost).
 */
package com.cynolin.laifufm.stub

import com.google.gson.GsonBuilder
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.math.sqrt

class VoiceWs(private val state: StubState) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val started = CountDownLatch(1)

    /** One connection's turn: what the start frame named and what came since. */
    private class Turn(val token: String?) {
        var programId = 0L
        var speakerId = 0L
        var dataType: Int = -1
        val text = StringBuilder()
        var pcmBytes = 0L
        var sumSquares = 0.0
    }

    /** Every turn heard: its text, or "pcm:<bytes>" for a recording. */
    val heard = mutableListOf<String>()

    fun startAndWait(): Int {
        isReuseAddr = true
        start()
        started.await()
        return port
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        conn.setAttachment(Turn(handshake.getFieldValue("Authorization")?.removePrefix("Bearer ")?.trim()))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
    override fun onError(conn: WebSocket?, ex: Exception) = Unit
    override fun onMessage(conn: WebSocket, message: String) = Unit

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val old = conn.getAttachment<Turn>() ?: return
        val b = message.order(ByteOrder.BIG_ENDIAN)
        val type = b.get(0).toInt()
        if (type < 0 && b.remaining() == 41) {
            when (type) {
                -3 -> conn.setAttachment(Turn(old.token).apply { programId = b.getLong(1); speakerId = b.getLong(33) })
                -1 -> { answer(old).forEach { conn.send(gson.toJson(it)) }; conn.setAttachment(Turn(old.token)) }
                else -> conn.setAttachment(Turn(old.token))
            }
            return
        }
        if (b.remaining() < 13) return
        val len = b.getInt(9)
        val payload = ByteArray(len.coerceAtMost(b.remaining() - 13)).also { b.position(13); b.get(it) }
        old.dataType = type
        val json = runCatching { com.google.gson.JsonParser.parseString(String(payload)).asJsonObject }.getOrNull()
        if (json?.has("text") == true) old.text.append(json.get("text").asString)
        else {
            old.pcmBytes += payload.size
            val s = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
            while (s.remaining() >= 2) s.getShort().toDouble().let { old.sumSquares += it * it }
        }
    }

    private fun msg(t: Turn, type: String, action: String, value: Any?, extra: Map<String, Any?> = emptyMap()) =
        mapOf("header" to mapOf("type" to type, "program_id" to t.programId),
            "payload" to mapOf("action" to action, "value" to value) + extra)

    private fun subtitle(t: Turn, line: String) = msg(t, "subtitle", "subtitle", line, synchronized(state) {
        mapOf("text_cn" to line, "speaker_id" to t.speakerId, "speaker_name" to state.hosts[t.speakerId]?.name, "start" to 0)
    })

    /** The AI's answer to one turn. */
    private fun answer(t: Turn): List<Any> {
        val text = t.text.toString().trim()
        synchronized(heard) { heard.add(text.ifEmpty { "pcm:${t.pcmBytes}" }) }
        if (t.dataType in 12..15) return customHost(t, text)
        if (text.isEmpty()) {
            val seconds = t.pcmBytes / 32000.0
            val samples = t.pcmBytes / 2
            val rms = if (samples > 0) sqrt(t.sumSquares / samples) else 0.0
            if (rms < 1.0) return listOf(msg(t, "error", "error", "没有听清，请再说一遍"))
            return listOf(subtitle(t, "我听到了你%.1f秒的声音，音量%d".format(seconds, (rms / 327.67).toInt())))
        }
        command(text)?.let { (action, value) -> return listOf(msg(t, "control", action, value), subtitle(t, "好的")) }
        find(text)?.let { q ->
            // The program of its own catalogue that the words name, by title or tag.
            val id = synchronized(state) {
                state.programs.values.firstOrNull { p -> !p.deleted && p.isPublic && (q in p.name || p.tags.any { it in q }) }?.id
            }
            return listOf(msg(t, "ra", "call_recommend", id?.let { "c$it" } ?: q, mapOf("wait_time_ms" to 10000)))
        }
        make(text)?.let { topic -> return create(t, topic) }
        return listOf(subtitle(t, "你说的是“$text”，我记下了。"))
    }

    /**
     * The custom-host talk: a recorded voice sample (type 13, PCM) comes back as its cloned voice; a
     * first turn (12, 13) opens the hosts' guide chat (round 1) with options on the topic; a turn in
     * a round (14, 15) makes the program.
     */
    private fun customHost(t: Turn, text: String): List<Any> {
        val seconds = t.pcmBytes / 32000.0
        if (text.isEmpty() && t.dataType == 13) {
            val n = synchronized(state) { state.newId() }
            val voice = mapOf("voice_url" to "${state.baseUrl}/static/audio/voice-$n.wav", "voice_id" to n,
                "voice_note" to "我的声音（%.1f秒）".format(seconds))
            return listOf(msg(t, "create", "voice", voice))
        }
        val topic = text.ifEmpty { "一段%.1f秒的语音".format(seconds) }
        if (t.dataType >= 14) return create(t, topic)
        val chat = mapOf("lead" to "关于「$topic」，想听哪一种？", "options" to listOf("$topic·轻松闲聊", "$topic·深度解读", "$topic·故事"),
            "footer" to "也可以直接说出你的想法")
        return listOf(msg(t, "chat", "chat", topic, mapOf("chat_response" to chat, "metadata" to mapOf("session_id" to "s${t.token}", "round" to 1))))
    }

    private val number = Regex("""(\d+(?:\.\d+)?)""")

    /** A player command in the text: the action and its value, as the app's dispatcher reads them. */
    private fun command(text: String): Pair<String, Any?>? {
        val t = text.lowercase()
        val n = number.find(t)?.value
        fun has(vararg w: String) = w.any { it in t }
        return when {
            has("取消定时", "cancel timer") -> "cancel_timer" to ""
            has("定时", "timer") -> "set_timer" to ((n?.toDouble() ?: 30.0) * 60).toLong().toString()
            has("倍速", "speed") -> "set_playback_speed" to (n ?: "1.0")
            has("音量", "volume") -> "set_volume" to (n?.toFloat()?.let { if (it > 1) it / 100 else it } ?: 0.5f).toString()
            has("快进", "forward") -> "seek_forward" to (n ?: "15")
            has("快退", "后退", "back") -> "seek_backward" to (n ?: "15")
            has("跳到", "go to") -> "navigate" to ((n?.toDouble() ?: 0.0) * 1000).toLong().toString()
            has("暂停", "pause", "stop") -> "pause" to ""
            has("下一", "next") -> "next_track" to ""
            has("上一", "previous") -> "previous_track" to ""
            has("关闭字幕", "subtitles off") -> "disable_subtitles" to ""
            has("打开字幕", "subtitles on") -> "enable_subtitles" to ""
            has("收藏", "collect") -> "collect" to ""
            has("分享", "share") -> "share" to ""
            has("订阅", "subscribe") -> "subscribe_album" to ""
            has("播放列表", "playlist") -> "open_playlist" to ""
            has("咖啡", "coffee") -> "open_gui_coffee" to ""
            has("继续", "播放", "play", "resume") -> "play" to ""
            else -> null
        }
    }

    private fun find(text: String): String? =
        Regex("""(?:找|推荐|find|recommend)(?:一下|一个|一期|me|a)?\s*(.*)""", RegexOption.IGNORE_CASE).find(text)
            ?.groupValues?.get(1)?.trim()?.ifEmpty { text }

    private fun make(text: String): String? =
        Regex("""(?:做|创作|生成|make|create)(?:一个|一期|me|a)?\s*(.*)""", RegexOption.IGNORE_CASE).find(text)
            ?.groupValues?.get(1)?.trim()?.ifEmpty { "节目" }

    /** A program made from the topic, as create_chat/create makes one; the app polls it through program/poll. */
    private fun create(t: Turn, topic: String): List<Any> = synchronized(state) {
        val u = state.userByToken(t.token) ?: return listOf(msg(t, "error", "error", "请先登录"))
        val p = state.makeProgram(u, "${u.nickname}的$topic", null)
        val createId = "cr${p.id}"
        u.creates[createId] = p.id
        u.unpolled.add(p.id)
        val a = state.albums[p.albumId]!!
        val info = mapOf("album_cover" to state.abs(a.cover), "album_cover_thumbnail" to state.abs(a.cover),
            "album_id" to a.id, "album_name" to a.name, "create_id" to createId,
            "opening_aside_url" to listOf("${state.baseUrl}/static/audio/aside-${p.id}.wav"),
            "stream_program_id" to p.id, "title_placeholder" to p.name, "is_public" to p.isPublic)
        listOf(msg(t, "create", "create", p.id.toString(), mapOf("tips" to "正在为你制作「${p.name}」", "remain" to 60, "metadata" to info)))
    }

    companion object {
        /**
         * Listens on [port] of 127.0.0.1 (0 = a free one) and hands each connection to [httpPort],
         * or to [wsPort] when its request asks for a WebSocket upgrade. Returns the port.
         */
        fun front(port: Int, httpPort: Int, wsPort: Int): ServerSocket {
            val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            thread(isDaemon = true, name = "stub-front") {
                while (!server.isClosed) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { runCatching { route(client, httpPort, wsPort) } }
                }
            }
            return server
        }

        private fun route(client: Socket, httpPort: Int, wsPort: Int) {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n") && head.length < 65536) {
                val c = input.read()
                if (c < 0) break
                head.append(c.toChar())
            }
            val ws = Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(head)
            val target = Socket(InetAddress.getLoopbackAddress(), if (ws) wsPort else httpPort)
            target.getOutputStream().apply { write(head.toString().toByteArray(Charsets.ISO_8859_1)); flush() }
            thread(isDaemon = true) { pipe(input, target.getOutputStream(), client, target) }
            pipe(target.getInputStream(), client.getOutputStream(), client, target)
        }

        private fun pipe(from: InputStream, to: OutputStream, a: Socket, b: Socket) {
            val buf = ByteArray(16384)
            try {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    to.write(buf, 0, n)
                    to.flush()
                }
            } catch (_: Exception) {
            } finally {
                runCatching { a.close() }
                runCatching { b.close() }
            }
        }
    }
}
