/*
 * Keeps one IRC connection over a WebSocket and exposes it as flows: connectionState for the
 * socket's status, events for parsed lines, and messages for a history that callers append to.
 * connect replaces any earlier socket. Every state-changing callback first checks that its socket
 * is still the current one, so late callbacks from a replaced socket cannot overwrite the new
 * state. PINGs are answered here, before the event is emitted.
 */
package com.branodor

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * IRC over a WebSocket (text frames, one or more lines each). One per process, so that the
 * connection and the channel's history outlive the chat screen.
 */
class OkHttpIRCClient private constructor() {
    private val httpClient = OkHttpClient()
    private val parser = IRCParser()

    /**
     * Volatile because OkHttp calls the listener on its own threads, while connect, sendRaw and
     * shutdown run on the caller's thread.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // Events with no collector (no chat screen open) are dropped.
    private val _events = MutableSharedFlow<IRCEvent>(extraBufferCapacity = 1024)
    val events: SharedFlow<IRCEvent> = _events.asSharedFlow()

    /**
     * The history that chat screens share. It grows only through addMessageToHistory and nothing
     * here trims it.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /**
     * Volatile because send reads it from whatever thread sends. It must hold the joined channel
     * before send is called.
     */
    @Volatile
    var channel: String = ""

    fun connect(server: String, port: Int) {
        // Cancels the old socket first. Its later callbacks then fail the identity checks, because
        // the field is replaced just below.
        webSocket?.cancel()
        _connectionState.value = ConnectionState.Connecting
        val request = Request.Builder().url("wss://$server:$port/").build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket === this@OkHttpIRCClient.webSocket) _connectionState.value = ConnectionState.Connected
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // One frame may hold several lines. For example, "PING :a\r\nJOIN #c\r\n" splits
                // into "PING :a", "JOIN #c" and an empty tail, which is dropped. Lines the parser
                // returns null for are skipped.
                text.split('\n').map { it.trimEnd('\r') }.filter { it.isNotEmpty() }.forEach { line ->
                    val event = parser.parse(line) ?: return@forEach
                    // The PONG goes out on the socket that received the PING, not on the current
                    // field.
                    if (event is IRCEvent.Ping) webSocket.send("PONG :${event.server}")
                    // tryEmit never suspends. If a collector lags until the 1024-slot buffer is
                    // full, the event is not delivered.
                    _events.tryEmit(event)
                }
            }

            // Answers the server's close with a normal close, so the socket goes on to onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket === this@OkHttpIRCClient.webSocket) _connectionState.value = ConnectionState.Disconnected
            }

            // The failure is logged for every socket, but only the current socket's failure
            // reaches the state.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("OkHttpIRCClient", "Échec WebSocket: ${t.message}")
                if (webSocket === this@OkHttpIRCClient.webSocket) {
                    _connectionState.value = ConnectionState.Error(t.message ?: "Erreur de connexion")
                }
            }
        })
    }

    /** Sends text to the current channel. */
    fun send(text: String) = sendRaw("PRIVMSG $channel :$text")

    /**
     * The line is sent as given. When no socket exists, before connect or after shutdown, the line
     * is dropped.
     */
    fun sendRaw(line: String) {
        webSocket?.send(line)
    }

    fun addMessageToHistory(message: ChatMessage) {
        _messages.update { it + message }
    }

    /**
     * Clearing the field first makes this socket's later onClosed fail its identity check, so the
     * Disconnected state set here holds.
     */
    fun shutdown() {
        webSocket?.close(1000, null)
        webSocket = null
        _connectionState.value = ConnectionState.Disconnected
    }

    companion object {
        /**
         * lazy builds the single instance on first use and is synchronized by default.
         */
        val instance: OkHttpIRCClient by lazy { OkHttpIRCClient() }
    }
}
