/*
 * Opens a client WebSocket session with ktor. installWebSocket builds a request that defaults to
 * ws and its port, then starts a streaming fetch in the client's scope. It returns once the
 * response body becomes a DelegatingWebSocketSession. The launched coroutine keeps the response
 * open until the outgoing channel closes, and then cleans it up. Failures, including cancellation,
 * reach the caller through the deferred.
 */
package app.websocket

import io.ktor.client.HttpClient
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.URLProtocol
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

object WebSocketSetup{

    /**
     * Turns the closing of a channel into completion of the deferred, and fails the deferred when
     * the channel closed with a cause.
     */
    private class CompletionCallback(val job: CompletableDeferred<Unit>) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            if (cause != null) job.completeExceptionally(cause)
            else job.complete(Unit)
        }
    }
    suspend fun installWebSocket(client: HttpClient, block: HttpRequestBuilder.() -> Unit): DelegatingWebSocketSession {
        // Fails when the WebSockets plugin is not installed on the client, before any request is
        // built.
        client.plugin(WebSockets)
        val sessionDeferred = CompletableDeferred<DelegatingWebSocketSession>()
        val builder = HttpRequestBuilder().apply {
            // Default to the ws scheme and its port
            url {
                protocol = URLProtocol.WS
                port = protocol.defaultPort
            }
            // Runs after the defaults, so the caller's block can override the scheme and port.
            block(this)
        }
        val statement = HttpStatement(builder, client)
        client.launch {
            try {
                val response = statement.fetchStreamingResponse()
                try {
                    val wss = response.call.bodyNullable(typeInfo<DelegatingWebSocketSession>()) as DelegatingWebSocketSession
                    sessionDeferred.complete(wss)
                    val closed = CompletableDeferred<Unit>()
                    wss.outgoing.invokeOnClose(CompletionCallback(closed))
                    // Keep the response open until the outgoing channel closes
                    closed.await()
                } finally {
                    statement.cleanup(response)
                }
            } catch (e: CancellationException) {
                // Unwrapped so the caller sees the underlying error rather than the cancellation
                // wrapper.
                sessionDeferred.completeExceptionally(e.unwrapCancellationException())
            } catch (e: Throwable) {
                sessionDeferred.completeExceptionally(e)
            }
        }
        return sessionDeferred.await()
    }
    suspend fun connect(client: HttpClient, urlString: String, block: HttpRequestBuilder.() -> Unit = {}): DelegatingWebSocketSession {
        // The URL string is applied before the caller's block, so block can still adjust the
        // parsed URL.
        return installWebSocket(client){url.takeFrom(urlString);block(this)}
    }
}
