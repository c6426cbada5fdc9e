/*
 * Keeps at most one OkHttp WebSocket to the viewer count URL open between start and stop, merging
 * each JSON message into a StateFlow map of program id to count. start, stop and the failure
 * callback share the socket field under the instance lock. stop does not clear the counts, so they
 * carry over when the socket restarts.
 */
package com.ralvonex.ballylive.feature.data.websocket

import android.util.Log
import com.ralvonex.ballylive.feature.data.di.VIEWER_COUNT_SOCKET_URL
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Live viewer counts: while started, a WebSocket receives JSON objects of program id to viewer
 * count, each merged over the counts so far.
 */
@Singleton
class ViewerCountWebSocketManager @Inject constructor(
    private val client: OkHttpClient,
    @Named(VIEWER_COUNT_SOCKET_URL) private val url: String,
) {
    private val _viewerCountById = MutableStateFlow<Map<String, Int>>(emptyMap())
    val viewerCountById: StateFlow<Map<String, Int>> = _viewerCountById.asStateFlow()

    private var socket: WebSocket? = null

    val isOpen: Boolean get() = socket != null

    @Synchronized
    fun start() {
        // While a socket is held, further start calls do nothing.
        if (socket != null) return
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object is ignored.
                val counts = runCatching { JSONObject(text) }.getOrNull() ?: return
                // Merges over the current counts; for example, {a=1, b=2} plus {"b":5,"c":3}
                // becomes {a=1, b=5, c=3}.
                _viewerCountById.update { current -> current + counts.keys().asSequence().associateWith(counts::getInt) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Viewer count socket failed: ${t.message}")
                // This takes the same lock as the @Synchronized methods. The identity check stops
                // a late failure from an old socket from clearing a newer one, and clearing the
                // field lets the next start reconnect.
                synchronized(this@ViewerCountWebSocketManager) { if (socket === webSocket) socket = null }
            }
        })
    }

    @Synchronized
    fun stop() {
        // 1000 is the WebSocket normal-closure status code. Clearing the field lets the next start
        // open a fresh socket.
        socket?.close(NORMAL_CLOSURE, null)
        socket = null
    }

    private companion object {
        const val TAG = "ViewerCountWebSocket"
        const val NORMAL_CLOSURE = 1000
    }
}
