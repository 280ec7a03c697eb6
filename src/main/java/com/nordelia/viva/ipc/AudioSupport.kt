/*
 * Merges small audio frames into larger ones and plays PCM through an AudioTrack. buffer() fills a
 * window sized on its first call and returns one merged frame each time the window fills, and null
 * otherwise. sendSample() builds and starts the track on its first call and writes on later ones.
 * stopAudioTrack() releases the track so the next call rebuilds it.
 */
package com.nordelia.viva.ipc

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.garnorex.ipcsdk.FrameObj

class AudioSupport(val audioCoalescenceMs: Int = 200) {

    private var audioTrack: AudioTrack? = null
    private var coalescenceLen = 0
    private var coalescenceWindow: ArrayList<FrameObj>? = null

    /**
     * Only mono or stereo 16-bit PCM gets a track. Otherwise, or when the constructor rejects the
     * values, audioTrack stays null and the next sendSample() tries again.
     */
    private fun initAudioTrack(
            audioFrame: FrameObj,
            sampleRate: Int = audioFrame.audiobitRate,
            channel: Int = audioFrame.channel,
            sampleBits: Int = audioFrame.sampale
    ) {
        val channelConfig: Int
        when (channel) {
            1 -> channelConfig = AudioFormat.CHANNEL_OUT_MONO
            2 -> channelConfig = AudioFormat.CHANNEL_OUT_STEREO
            else -> return
        }
        if (sampleBits == 16) {
            try {
                val bufferLength = audioFrame.data.size
                audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, bufferLength, AudioTrack.MODE_STREAM)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    private fun initBuffer(audioFrame: FrameObj) {
        val sampleRate = audioFrame.audiobitRate
        val sampleBits = audioFrame.sampale
        val secs = audioCoalescenceMs.toDouble() / 1000
        // Bytes in the window, then frames. For example, 200 ms at 8000 and 16 bits gives 0.2 ×
        // 8000 × 2 = 3200 bytes, and with 320-byte frames that is 10 frames.
        var bufferLength = Math.round(secs * sampleRate * (sampleBits / 8)).toInt()
        bufferLength = Math.round(bufferLength / audioFrame.data.size.toDouble()).toInt()
        // When one frame already exceeds the window, frames are passed on one at a time instead of
        // never filling it.
        if (bufferLength == 0) {
            bufferLength = 1
        }
        coalescenceLen = bufferLength
        coalescenceWindow = ArrayList<FrameObj>(bufferLength)
    }

    fun buffer(audioFrame: FrameObj): FrameObj? {
        if (coalescenceWindow == null) {
            initBuffer(audioFrame)
        }

        val window = coalescenceWindow!!
        window.add(audioFrame)

        if (window.size == coalescenceLen) {
            val coalesced = FrameObj()
            coalesced.pts = window[0].pts
            coalesced.frameRate = window[0].frameRate
            coalesced.audiobitRate = window[0].audiobitRate
            coalesced.channel = window[0].channel
            coalesced.sampale = window[0].sampale
            // Sized from the first frame, so a later frame larger than the first makes arraycopy
            // throw.
            val data = ByteArray(window[0].data.size * coalescenceLen)
            var offset = 0
            for (frame in window) {
                System.arraycopy(frame.data, 0, data, offset, frame.data.size)
                offset += frame.data.size
            }
            coalesced.data = data
            window.clear()
            return coalesced
        }
        return null
    }

    fun sendSample(audioFrame: FrameObj) {
        if (audioTrack == null) {
            initAudioTrack(audioFrame)
            audioTrack?.play()
        } else {
            audioTrack?.write(audioFrame.data, 0, audioFrame.data.size)
        }
    }

    fun stopAudioTrack() {
        try {
            audioTrack?.apply {
                stop()
                release()
            }
            // Cleared so the next sendSample() builds a fresh track.
            audioTrack = null
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
