/*
 * Runs a receive loop on its own thread, optionally pacing reads, firing a one-time first-frame
 * callback and forwarding each received frame to the synchronizer as video or audio. release ends
 * the loop after the current pass, and onClose then runs.
 */
package com.nordelia.viva.ipc

import com.garnorex.ipcsdk.FrameObj

abstract class StreamThread(val isVideo: Boolean, val streamStreamSynchronizer: StreamSynchronizer, val minAcquisitionPeriod_ms: Long) : Thread() {
    @Volatile
    private var isLooping = true
    var firstFrameReceived = false
    var frame: FrameObj? = null
    var lastProducedTS_ms: Long = 0L

    internal fun release() {
        isLooping = false
    }

    abstract fun onFirstFrameReceived()
    abstract fun onClose()
    abstract fun receiveStream() : Boolean

    /**
     * Example: period 40 ms, last frame at 100, now 120, so it sleeps 20 ms; delays of 5 ms or
     * less are skipped, but the timestamp still moves to now.
     */
    private fun waitFramerate() {
        var ts = System.currentTimeMillis()
        val diff = ts - lastProducedTS_ms
        if(diff < minAcquisitionPeriod_ms) {
            val delay = minAcquisitionPeriod_ms - diff
            if(delay > 5L) {
                sleep(delay)
            }
            ts = System.currentTimeMillis()
        }
        lastProducedTS_ms = ts
    }

    override fun run() {
        super.run()
        while (isLooping) {
            if(minAcquisitionPeriod_ms > 0L) {
                waitFramerate()
            }
            if (!receiveStream()) {
                continue
            }

            if (!firstFrameReceived) {
                onFirstFrameReceived()
                firstFrameReceived = true
            }

            if (isVideo) {
                streamStreamSynchronizer.putVideoStream(frame)
            } else {
                streamStreamSynchronizer.putAudioStream(frame)
            }
        }
        onClose()
    }
}
