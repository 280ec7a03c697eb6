package com.nordelia.viva.ipc

import com.garnorex.ipcsdk.FrameObj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The live view's play-out: frames wait until the buffer spans its length, then each is handed over when due. */
class StreamSynchronizerTest {
    private fun frame(pts: Long) = FrameObj().apply { this.pts = pts }

    @Test
    fun framesWaitForAFullBufferThenPlayWhenDueWithTheirSound() {
        val video = LinkedBlockingQueue<Long>()
        val audio = LinkedBlockingQueue<Long>()
        val sync = StreamSynchronizer(500, 64, { video.add(it.pts) }, { audio.add(it.pts) })
        sync.putVideoStream(frame(1000))
        sync.putAudioStream(frame(1000))
        assertEquals(1, sync.consume())
        assertNull(video.poll(100, TimeUnit.MILLISECONDS))
        for (pts in 1040L..1520L step 40) sync.putVideoStream(frame(pts))
        // the buffer spans 520 ms: the first frames are due now, the next one 40 ms later
        val wait = sync.consume()
        assertEquals(1000L, video.poll(1, TimeUnit.SECONDS))
        assertEquals(1000L, audio.poll(1, TimeUnit.SECONDS))
        assertTrue(wait in 1..40)
        sync.shutdown()
    }

    @Test
    fun aFullBufferDropsTheNewFrame() {
        val sync = StreamSynchronizer(500, 2, { }, { })
        sync.putVideoStream(frame(1000))
        sync.putVideoStream(frame(1040))
        sync.putVideoStream(frame(2000))
        assertFalse(sync.isVideoBufferFull)
        sync.shutdown()
    }
}
