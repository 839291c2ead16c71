package com.cynolin.laifufm.ui.voice

import app.lifecycle.fragment.BitmapSaver
import app.ui.AppLogger
import com.cynolin.laifufm.api.BaseApi
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.appScope
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * The voice WebSocket at [url]. [sendBytes] queues a binary frame without suspending (it is called
 * from completion handlers too) and connects on first use; JSON text frames from the server come
 * out as [messages].
 */
class WsSession(private val url: () -> String) {
    private var queue = Channel<ByteArray>(Channel.UNLIMITED)
    private var job: Job? = null
    /** The login the open connection was made with (the server knows the user from its handshake). */
    private var token: String? = null

    val messages = MutableSharedFlow<WsRecvDataMsg>(0, 64, BufferOverflow.DROP_OLDEST)

    @Synchronized
    fun sendBytes(bytes: ByteArray) {
        connect()
        queue.trySend(bytes)
    }

    @Synchronized
    private fun connect() {
        if (job?.isActive == true && token == UserProfile.token) return
        job?.cancel()
        token = UserProfile.token
        // Each connection has its own queue: the old one, closing, drops only its own frames.
        val queue = Channel<ByteArray>(Channel.UNLIMITED).also { queue = it }
        job = appScope.launch(Dispatchers.IO) {
            runCatching {
                BaseApi.httpClient.webSocket(url()) {
                    val sender = launch { for (bytes in queue) runCatching { send(Frame.Binary(true, bytes)) } }
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        runCatching { BitmapSaver.gson().fromJson(frame.readText(), WsRecvDataMsg::class.java) }
                            .getOrNull()?.let { messages.emit(it) }
                    }
                    sender.cancel()
                }
            }.onFailure { AppLogger.logWarning(TAG, it, "voice websocket closed") }
            // Frames queued for a closed connection would reach the next one out of place.
            while (queue.tryReceive().isSuccess) Unit
        }
    }

    private companion object {
        const val TAG = "WsSession"
    }
}
