/*
 * Joins an HTTP call to a WebSocket session and forwards the session members to delegate, forming
 * a ClientWebSocketSession.
 */
package app.websocket

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.websocket.DefaultWebSocketSession

class DelegatingWebSocketSession(override val call: HttpClientCall, val delegate: DefaultWebSocketSession) : ClientWebSocketSession, DefaultWebSocketSession by delegate
