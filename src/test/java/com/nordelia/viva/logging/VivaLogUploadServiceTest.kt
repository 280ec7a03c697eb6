package com.nordelia.viva.logging

import android.os.Looper
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.AppLifecycleCallbacks
import com.nordelia.viva.MainActivity
import logging.Logger2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's sendLog: the log file's newest part goes to the backend, only while the app may run so. */
@RunWith(RobolectricTestRunner::class)
class VivaLogUploadServiceTest {
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
        // the started-activity count is process-wide: activities of earlier tests are not ours
        AppLifecycleCallbacks::class.java.getDeclaredField("activeActivityCount").apply { isAccessible = true }.setInt(null, 0)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun sendsTheLogInFrontAndNotFromTheBackground() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val url = backend.url()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://setEndpoints('cb','$url','$url','$url','$url')")
        shadowOf(Looper.getMainLooper()).idle()
        AppUtils.setAppToken(main, backend.issueToken())
        Logger2.getInstance().log("door sensor paired")

        WebViewController.getInstance().shouldStartLoadWithRequest("viva://sendLog('cb')")
        shadowOf(Looper.getMainLooper()).idle()
        val intent = generateSequence { shadowOf(main).nextStartedService }
            .first { it.component?.className == VivaLogUploadService::class.java.name }
        Robolectric.buildService(VivaLogUploadService::class.java, intent).create().startCommand(0, 1)
        waitFor { backend.reports["app/log"] != null }
        assertEquals(1, backend.reports["app/log"]!!.size)
        assertTrue(backend.reports["app/log"]!![0]["log"]!!.contains("door sensor paired"))

        // in the background, without the battery-optimisation exemption, nothing is started
        controller.pause().stop()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://sendLog('cb')")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(generateSequence { shadowOf(main).nextStartedService }.none { it.component?.className == VivaLogUploadService::class.java.name })
    }

    @Test
    fun aLongLogIsCutToItsNewestMillionCharacters() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppUtils.setStringPref(main, "endpoint.api", backend.url())
        AppUtils.setAppToken(main, backend.issueToken())
        java.io.File(main.filesDir, "vivalog.txt").writeText("o".repeat(600_000) + "n".repeat(900_000))

        // a size under the floor still keeps a million characters
        val intent = android.content.Intent(main, VivaLogUploadService::class.java).putExtra("size", 10)
        Robolectric.buildService(VivaLogUploadService::class.java, intent).create().startCommand(0, 1)
        waitFor(500) { backend.reports["app/log"] != null }
        val sent = backend.reports["app/log"]!![0]["log"]!!
        assertEquals(1_000_000, sent.length)
        assertTrue(sent.startsWith("o") && sent.contains("o".repeat(99_000) + "n"))
    }
}
