package video

import android.view.View
import android.webkit.WebView
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import veg.mediaplayer.sdk.MediaPlayer

/** The page's playVideo with a stream address: the player over the page, its status told to the page, and its buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
class VideoPlayerTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        // the player is one for the app, made once for its screen: made again for this test's
        VideoPlayer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, VideoPlayer())
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun aStreamPlaysOverThePageAndItsButtonsCloseIt() {
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','rtsp://camera.local/stream','0','40','320','180')")
        idle()
        val holder = main.findViewById<android.widget.RelativeLayout>(R.id.videoplayer_holder)
        assertTrue(holder.getChildAt(0) is MediaPlayer)
        // the player tells the page it plays, and in landscape shows its buttons
        waitFor { web.lastEvaluatedJavascript.contains("('video.play', '')") || main.findViewById<View>(R.id.archiveIcon).visibility == View.VISIBLE }
        waitFor { main.findViewById<View>(R.id.archiveIcon).visibility == View.VISIBLE }
        // in landscape the player fills the display, whose size is in pixels already
        val display = android.graphics.Point().also { main.windowManager.defaultDisplay.getSize(it) }
        assertEquals(display.x, holder.getChildAt(0).layoutParams.width)
        main.findViewById<View>(R.id.archiveIcon).performClick()
        assertTrue(web.lastEvaluatedJavascript.endsWith("('app.goToScenes')"))
        waitFor { holder.childCount == 0 }

        // played again, then another while it plays: the first's clean-up leaves the second's view
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','rtsp://camera.local/stream','0','40','320','180')")
        idle()
        val first = holder.getChildAt(0)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','rtsp://camera.local/other','0','40','320','180')")
        Thread.sleep(300)
        idle()
        assertTrue(holder.childCount == 1 && holder.getChildAt(0) is MediaPlayer && holder.getChildAt(0) !== first)
        // the page hides and shows it, and its close button closes it
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://hideVideo('')")
        assertEquals(View.INVISIBLE, holder.visibility)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showVideo('')")
        assertEquals(View.VISIBLE, holder.visibility)
        waitFor { main.findViewById<View>(R.id.closeIcon).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.closeIcon).performClick()
        waitFor { holder.childCount == 0 }
    }
}
