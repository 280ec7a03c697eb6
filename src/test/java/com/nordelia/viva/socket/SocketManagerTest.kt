package com.nordelia.viva.socket

import android.content.Intent
import android.webkit.WebView
import app.util.AppUtils
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live updates over the websocket, started as MainActivity starts the service. */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun handsUpdatesToThePageAndReconnects() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        AppUtils.setStringPref(main, "websocket.url", backend.socketUrl())
        main.saveToken(backend.issueToken())
        controller.pause().resume()
        val started = generateSequence { shadowOf(main).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.contains(SocketManager::class.java.name))

        val service = Robolectric.buildService(SocketManager::class.java, Intent(main, SocketManager::class.java)).create().startCommand(0, 1)
        waitFor(800) { backend.sockets.isNotEmpty() }
        backend.liveUpdate("{\"states\":[{\"deviceId\":\"plug-1\",\"value\":\"1\"}]}")
        waitFor(800) { shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript?.contains("processPollResults") == true }
        assertEquals(
            "javascript:if (window.sys) window.sys.fromApp('processPollResults', \"{\\\"states\\\":[{\\\"deviceId\\\":\\\"plug-1\\\",\\\"value\\\":\\\"1\\\"}]}\")",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript
        )

        // the server goes away: the loop opens a new socket within its 3 s pulse
        backend.closeSockets()
        waitFor(800) { backend.socketsOpened.get() == 2 }
        service.destroy()
    }
}
