/*
 * Android service that keeps one authenticated WebSocket alive and passes each text message it
 * receives to the web view. onStartCommand starts one background thread whose loop wakes every
 * three seconds and calls connect whenever the state is idle, so a closed or failed socket is
 * retried on the next pulse. Listener callbacks run on OkHttp's threads and reset the state only
 * for the socket currently held, checking it under the same monitor connect uses. onDestroy
 * interrupts and joins the thread, which disconnects if a socket is still active.
 */
package com.nordelia.viva.socket

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.gson.Gson

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import logging.Logger2

import websocket.WebSocketHosts

import app.util.AppUtils as VivaUtils

import app.web.bridge.WebViewController

class SocketManager : Service() {

    private var thread: Thread? = null
    private var socket: WebSocket? = null
    private var listener = SocketListener()

    /**
     * Moves from IDLE to OPENING in connect, to OPEN in onOpen, to CLOSING in disconnect, and back
     * to IDLE through clearSocket; only IDLE lets connect proceed.
     */
    private var state = STATE_IDLE

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun clearSocket() {
        setState(STATE_IDLE)
        socket = null
    }

    private fun runLoop() {
        var shutDown = false
        // Thread.interrupted clears the flag, and an interrupt during sleep raises
        // InterruptedException instead, so shutDown records that case.
        while (!Thread.interrupted() && !shutDown) {
            if (state == STATE_IDLE) {
                connect()
            }
            try {
                Thread.sleep(KEEP_ALIVE_PULSE_INTERVAL_MS)
            } catch (e: InterruptedException) {
                shutDown = true
            }
        }
        Logger2.getInstance().log (TAG + ":: shutting down thread")
        if (state != STATE_IDLE) {
            disconnect()
        }
    }

    private fun setState(newState: String) {
        Logger2.getInstance().log (TAG + ":: setState: " + newState)
        state = newState
    }

    @Synchronized
    fun connect() {
        Logger2.getInstance().log (TAG + ":: connect")
        // A missing socket forces the state back to IDLE, so a leftover state with no socket
        // behind it cannot block reconnection.
        if (socket == null) {
            clearSocket()
        }
        if (state != STATE_IDLE) {
            Logger2.getInstance().log (TAG + ":: skip connection. State: " + state)
            return
        }
        val token = VivaUtils.getAppToken(this)
        if (token == null || token.isEmpty()) {
            Logger2.getInstance().log (TAG + ":: skip connection. Token is null or empty")
            return
        }
        val webSocketRequest: Request = Request.Builder()
                .url(WebSocketHosts.selectUrl(this))
                .addHeader(AUTHORIZATION_HEADER, "$BEARER_VALUE $token")
                .build()
        // newWebSocket returns at once and opens in the background; the state stays OPENING until
        // onOpen, so the loop does not connect again meanwhile.
        setState(STATE_OPENING)
        val webSocket = OkHttpClient().newWebSocket(webSocketRequest, listener)
        socket = webSocket
    }

    fun disconnect() {
        setState(STATE_CLOSING)
        if (socket == null) {
            setState(STATE_IDLE)
            return
        }
        // Code 4000 lies in the 4000–4999 range RFC 6455 leaves for application use; the state
        // returns to IDLE only when the listener sees onClosing or onClosed, after which a running
        // loop reconnects.
        socket?.close(4000, "Connection closed by app")
    }

    private inner class SocketListener : WebSocketListener() {

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            // Holding the service's monitor, the same lock connect uses, means callbacks from a
            // socket that has since been replaced leave the current state alone.
            if (synchronized(this@SocketManager) { webSocket == socket }) {
                Logger2.getInstance().log (TAG + ":: onClosed code: " + code + ", reason: " + reason)
                clearSocket()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            if (synchronized(this@SocketManager) { webSocket == socket }) {
                Logger2.getInstance().log (TAG + ":: onClosing code: " + code + ", reason: " + reason)
                clearSocket()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            if (synchronized(this@SocketManager) { webSocket == socket }) {
                // response may be null, in which case the log shows the text null.
                Logger2.getInstance().log (TAG + ":: onFailure " + response?.toString() + ","
                        + " throwable: " + t.localizedMessage)
                clearSocket()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger2.getInstance().log (TAG + ":: onMessage received " + text)
            forwardMessage(text)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            if (synchronized(this@SocketManager) { webSocket == socket }) {
                Logger2.getInstance().log (TAG + ":: onOpen")
                setState(STATE_OPEN)
            }
        }
    }

    fun forwardMessage(message: String) {
        // Gson turns the text into a quoted, escaped JSON string, so the text a"b becomes the
        // argument "a\"b" in the script.
        val cmd = String.format("('processPollResults', %s)", Gson().toJson(message))
        val webViewController = WebViewController.getInstance()
        webViewController?.evaluateScript(cmd)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger2.getInstance().log (TAG + ":: onDestroy")
        try {
            if (thread != null) {
                // join blocks the calling thread until runLoop has left its loop and run its final
                // disconnect.
                thread!!.interrupt()
                thread!!.join()
                Logger2.getInstance().log (TAG + ":: thread destroyed")
            }
        } catch (e: InterruptedException) {
            Logger2.getInstance().log (TAG + ":: exception while destroying the thread " + e.localizedMessage)
        } finally {
            thread = null
        }
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.getInstance().log (TAG + ":: onStartCommand flags: " + flags + ", startId: " + startId)
        // Repeated start commands reuse the running thread instead of starting a second loop.
        if (thread == null) {
            thread = Thread { runLoop() }
            thread?.start()
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        private val TAG = SocketManager::class.java.getSimpleName()
        private val AUTHORIZATION_HEADER = "Authorization"
        private val BEARER_VALUE = "Bearer"
        private val KEEP_ALIVE_PULSE_INTERVAL_MS: Long = 3000
        private val STATE_IDLE = "stateIdle"
        private val STATE_OPENING = "stateOpening"
        private val STATE_OPEN = "stateOpen"
        private val STATE_CLOSING = "stateClosing"
    }
}
