/*
 * Plays an A218 camera stream inside a RelativeLayout. initPlayer decodes the camera from the URL,
 * adds a WlGLSurfaceView and starts streaming on the main dispatcher, and the streaming library
 * then reports progress through the onLoop callbacks. The released flag is set only by
 * closePlayer, and those callbacks check it so that events arriving after a close send no web
 * messages. Loaded and playing both mean only that a surface view is held.
 */
package video

import android.content.Context
import android.os.Build
import android.util.Base64
import android.widget.RelativeLayout
import app.util.AppCoroutines
import com.nordelia.viva.ipc.A218StreamingListener
import com.nordelia.viva.ipc.CameraObject
import com.nordelia.viva.ipc.IPCRepository
import com.nordelia.viva.ipc.WlGLSurfaceView
import com.nordelia.viva.ipc.parseCamera
import com.nordelia.viva.wizard.runMain
import java.nio.charset.StandardCharsets

class WlGLVideoPlayer : VideoPlayerBase(), A218StreamingListener {

    companion object

    private var surfaceView: WlGLSurfaceView? = null
    private var camera: CameraObject? = null
    private var released = false

    override fun initPlayer(layout: RelativeLayout?, urlString: String?, startTime: Long, endTime: Long) {
        // Below API 23 the player only reports stream_unsupported and adds no view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            runMain { sendWebMessage("stream_unsupported", null) }
            return
        }

        // Without a layout nothing is set up and no message is sent.
        val context: Context = layout?.context ?: return

        // Every "A218:" occurrence is removed, and the rest is Base64-decoded into UTF-8 text that
        // parseCamera reads.
        val payloadoriginal = urlString?.replace("A218:", "") ?: ""
        val payload: String = String(Base64.decode(payloadoriginal, Base64.DEFAULT), StandardCharsets.UTF_8)
        camera = payload.parseCamera()
        surfaceView = WlGLSurfaceView(context)
        layout.addView(surfaceView)
        // If starting fails, the player sends "error" and closes, unless it was already closed
        // meanwhile.
        if (!released) AppCoroutines.launch {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                try {
                    IPCRepository.instance().startStreaming(context, camera!!, surfaceView, this@WlGLVideoPlayer)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!released) {
                        sendWebMessage("error", "")
                        closePlayer()
                    }
                }
            }
        }
    }


    /**
     * Only the reference is dropped, so the view stays in the layout while isLoaded turns false.
     */
    override fun releasePlayer() {
        if (isLoaded()) {
            surfaceView = null
        }
    }

    override fun closePlayer() {
        // Set first so that callbacks arriving during or after the close are ignored.
        released = true
        IPCRepository.instance().notifyStreamingStatus(false)
        super.closePlayer()
    }

    override fun onLoopError(integer: Int?) {
        if (!released) {
            runMain {
                // Codes -3349 and -116 map to message keys, and any other code, null included,
                // sends an empty string.
                sendWebMessage("error", when (integer) {
                    -3349 -> "cam.stream.disconnected"
                    -116 -> "cam.stream.updating"
                    else -> ""
                })

            }
            closePlayer()
        }
    }

    override fun onLoopPrepared() {
        if (!released) {
            IPCRepository.instance().notifyStreamingStatus(true)
        }
    }

    override fun onLoopStarted() {
        // Throws once the player has been closed
        if (released) {
            throw Exception()
        }
        // Playback starts through startPlaybackDelayed on the main thread.
        runMain {
            startPlaybackDelayed()
        }
    }

    override fun onLoopStopped() {
        if (!released) {
            runMain {
                dismiss()
            }
        }
    }

    override fun isLoaded(): Boolean = surfaceView != null

    override fun isPlaying(): Boolean = isLoaded()

    /**
     * Streaming already begins in initPlayer, so there is nothing to start here.
     */
    override fun startPlayer() {
    }

    override fun applyLayoutParams(params: RelativeLayout.LayoutParams?) {
        surfaceView?.layoutParams = params
    }

    override fun setSurfaceVisibility(visibility: Int) {
        surfaceView?.visibility = visibility
    }
}
