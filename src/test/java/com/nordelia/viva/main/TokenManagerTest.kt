package com.nordelia.viva.main

import android.os.Looper
import android.webkit.WebView
import app.util.AppUtils
import app.web.bridge.WebViewController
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The token refresh as MainActivity starts it: auth/v1/Validate, the page told, auth/v1/Purge. */
@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = backend.url()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://setEndpoints('cb','$url','$url','$url','$url')")
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://loaded('')")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = backend.stop()

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun refreshesTellsThePageAndPurgesTheOldToken() {
        val old = backend.issueToken()
        main.saveToken(old)
        val context = RuntimeEnvironment.getApplication()
        Robolectric.buildService(TokenManager::class.java).create().startCommand(0, 1)

        waitFor { main.getToken() != old }
        val fresh = main.getToken()
        assertTrue(shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript.contains("app.setUser"))
        waitFor { !backend.accepts(old) }
        waitFor { AppUtils.getPref(context, "tokenManagerState") == "stateIdle" }
        assertTrue(backend.accepts(fresh))

        // within 240 minutes of the last refresh, with the same language, a start changes nothing
        Robolectric.buildService(TokenManager::class.java).create().startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(fresh, main.getToken())
    }

    @Test
    fun aRefusedRefreshClearsTheTokenAndGoesIdle() {
        main.saveToken("never-issued")
        val context = RuntimeEnvironment.getApplication()
        AppUtils.removePref(context, "tokenManagerStateTimestamp")
        Robolectric.buildService(TokenManager::class.java).create().startCommand(0, 1)
        waitFor { main.getToken() == null }
        waitFor { AppUtils.getPref(context, "tokenManagerState") == "stateIdle" }
    }
}
