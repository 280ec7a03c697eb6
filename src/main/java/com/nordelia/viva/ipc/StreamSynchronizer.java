/*
 * Buffers audio and video frames and releases them in step with the camera's timestamps, measured
 * on the wall clock from when playback starts. Producers call putVideoStream and putAudioStream,
 * and a driver calls consume repeatedly; each call returns the milliseconds until the next
 * buffered frame is due. Playback begins once the buffered video spans buffSize_ms. From then on,
 * a frame is due when its pts minus the first video pts is at most the elapsed milliseconds. Due
 * frames go to two threads, one per stream, which pass the latest frame to its consumer; shutdown
 * stops and joins them.
 */
package com.nordelia.viva.ipc;

import com.garnorex.ipcsdk.FrameObj;

import buffer.CircularQueue;

public class StreamSynchronizer {
    private final int buffSize_ms;
    private final int buffSize_items;
    private final Consumer videoConsumer;
    /**
     * Written by consume and read by the video thread. That thread delivers a frame only when it
     * differs by identity from the last one it delivered, so frames replaced before it wakes are
     * skipped.
     */
    private volatile FrameObj consumingVideoFrame;
    private volatile FrameObj consumingAudioFrame;
    private final Consumer audioConsumer;
    /**
     * Stays null until the video buffer first fills, then holds the pts that maps to
     * startVideoStreamTs_my_ms. The shown code never resets it.
     */
    private Long startVideoStreamTs_camera_ms;
    private long startVideoStreamTs_my_ms;
    private final CircularQueue<FrameObj> audioStream;
    private final CircularQueue<FrameObj> videoStream;
    /**
     * Each sender thread object also serves as the monitor for its own wait and notify calls with
     * consume; both threads start in the constructor.
     */
    private final Thread videoSender = new Thread(() -> this.consumeVideo());
    private final Thread audioSender = new Thread(() -> this.consumeAudio());
    /**
     * Volatile, so both sender threads see shutdown's write without holding a lock.
     */
    private volatile boolean active = true;

    public StreamSynchronizer(int buffSize_ms, int buffSize_items, Consumer videoConsumer, Consumer audioConsumer) {
        this.buffSize_ms = buffSize_ms;
        this.buffSize_items = buffSize_items;
        videoStream = new CircularQueue<>(buffSize_items);
        audioStream = new CircularQueue<>(buffSize_items);
        this.videoConsumer = videoConsumer;
        this.audioConsumer = audioConsumer;
        videoSender.start();
        audioSender.start();
    }

    private void consumeAudio() {
        FrameObj f = null;
        while (active) {
            synchronized (audioSender) {
                // The 500 ms timed wait lets the thread notice shutdown within about half a second
                // even if no notify arrives.
                while (active && consumingAudioFrame == f) {
                    try {
                        audioSender.wait(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!active) {
                    return;
                }
                f = consumingAudioFrame;
            }
            try {
                // The consumer is called outside the monitor, so consume can post the next frame
                // without waiting for slow delivery. Exceptions are printed so the thread keeps
                // running.
                audioConsumer.consume(f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void consumeVideo() {
        FrameObj f = null;
        while (active) {
            synchronized (videoSender) {
                while (active && consumingVideoFrame == f) {
                    try {
                        videoSender.wait(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!active) {
                    return;
                }
                f = consumingVideoFrame;
            }
            try {
                videoConsumer.consume(f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hands the frames that are due to the sender threads and returns the delay in
     * milliseconds until the next buffered frame is due.
     */
    public synchronized long consume() {
        // Until the first start, 1 ms is returned while the video buffer fills.
        if (startVideoStreamTs_camera_ms == null && !isVideoBufferFull()) {
            return 1;
        }
        if (startVideoStreamTs_camera_ms == null) {
            // Anchors playback by mapping the oldest buffered video pts to the current wall-clock
            // time.
            startVideoStreamTs_camera_ms = videoStream.peekFirst().pts;
            startVideoStreamTs_my_ms = System.currentTimeMillis();
        }
        long ms = System.currentTimeMillis() - startVideoStreamTs_my_ms;

        FrameObj videoFrame = null;
        FrameObj audioFrame = null;
        long min = Long.MAX_VALUE;
        while (!videoStream.isEmpty()) {
            // Example: start pts 1000, elapsed 250, queued pts 1200, 1240 and 1280. The frames at
            // 1200 and 1240 are popped and only 1240 is handed on, while 1280 stays and becomes
            // min.
            if (ms < videoStream.peekFirst().pts - startVideoStreamTs_camera_ms) {
                break;
            }
            videoFrame = videoStream.popFirst();
            if (!videoStream.isEmpty()) {
                min = videoStream.peekFirst().pts;
            }
        }

        while (!audioStream.isEmpty()) {
            if (ms < audioStream.peekFirst().pts - startVideoStreamTs_camera_ms) {
                break;
            }
            audioFrame = audioStream.popFirst();
            if (!audioStream.isEmpty()) {
                // Audio lowers min only when this loop pops a frame and leaves another queued.
                min = Math.min(min, audioStream.peekFirst().pts);
            }
        }

        if (videoFrame != null || audioFrame != null) {
            if (videoFrame != null) {
                synchronized (videoSender) {
                    consumingVideoFrame = videoFrame;
                    videoSender.notify();
                }
            }
            if (audioFrame != null) {
                synchronized (audioSender) {
                    consumingAudioFrame = audioFrame;
                    audioSender.notify();
                }
            }
        } else {
            // When nothing is due, 1 ms is returned so the caller polls again soon.
            return 1;
        }

        if (min < Long.MAX_VALUE) {
            long nextPts = min - startVideoStreamTs_camera_ms;
            // Example: min 1280 and start pts 1000 make the next frame due 280 ms after the start
            // time; the result can be zero or negative if that moment has passed.
            return (startVideoStreamTs_my_ms + nextPts) - System.currentTimeMillis();
        } else {
            return 1;
        }
    }

    public boolean isVideoBufferFull() {
        // Example with buffSize_ms 500: a queue spanning pts 1000 to 1480 is not full, but adding
        // pts 1500 makes it full.
        return !videoStream.isEmpty() && (getBufferWidth(videoStream) >= buffSize_ms);
    }

    public synchronized void putAudioStream(FrameObj frame) {
        // A full queue drops the incoming frame and keeps the older ones.
        if (audioStream.size() == buffSize_items) return;
        audioStream.addLast(frame);
    }

    public synchronized void putVideoStream(FrameObj frame) {
        if (videoStream.size() == buffSize_items) return;
        videoStream.addLast(frame);
    }

    /**
     * No thread is interrupted, so each join returns once its thread's 500 ms wait expires or its
     * current consumer call finishes.
     */
    public void shutdown() {
        active = false;
        try {
            videoSender.join();
            audioSender.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The span is last pts minus first pts and needs a non-empty queue; isVideoBufferFull checks
     * this before calling.
     */
    public long getBufferWidth(CircularQueue<FrameObj> buffer) {
        return buffer.peekLast().pts - buffer.peekFirst().pts;
    }

    public interface Consumer {
        void consume(FrameObj frameObj);
    }
}
