package com.nordelia.viva;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.AppUtils;

/**
 * Process-wide singleton that starts and stops an audio capture and streams it to a URL over an
 * HTTP POST.
 */
public class RecordingUploader {
    private static RecordingUploader instance = new RecordingUploader();

    private boolean recording;
    private AudioStreamer capture;
    private HttpURLConnection connection;
    private OutputStream output;
    private long lastToggleTime = 0;

    /**
     * Opens the connection on a new thread, so connection and output are set some time after this
     * returns; until then isStreaming() is false. Failures are only logged and leave output null.
     */
    private void connect(final String url) {
        Thread connectThread = new Thread(new Runnable() {
            public void run() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "audio/basic");
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.addRequestProperty(header.getKey(), header.getValue());
                    }
                    output = connection.getOutputStream();
                } catch (MalformedURLException e) {
                    AppUtils.logDebug(e.getMessage());
                } catch (IOException e) {
                    AppUtils.logDebug(e.getMessage());
                }
            }
        });
        connectThread.start();
    }

    /**
     * Reading the response code finishes the request. The connection field is cleared even when
     * this throws, so a later isStreaming() reports false.
     */
    void checkResponse() {
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AppUtils.logDebug("Post recording returned code: %d", responseCode);
            }
            output = null;
        } catch (Throwable e) {
            AppUtils.logDebug(e.getMessage());
        } finally {
            connection = null;
        }
    }

    /**
     * Each call flips between starting and stopping. Calls less than 1000 ms after the previous
     * accepted one are dropped.
     */
    public synchronized void toggle(final String url) {
        // Ignore toggles that come within a second of the previous one
        if (System.currentTimeMillis() - lastToggleTime < 1000) {
            return;
        }
        lastToggleTime = System.currentTimeMillis();
        if (!recording) {
            AppUtils.logDebug("starting...");
            recording = true;
            // Stopping clears capture, so each start after a stop builds and initialises a fresh
            // streamer.
            if (capture == null) {
                capture = new AudioStreamer();
                capture.initRecorder();
            }
            connect(url);
            capture.startRecording();
        } else {
            AppUtils.logDebug("stopping...");
            recording = false;
            // Keep the streamer locally because capture is cleared before the timer fires, and the
            // next start must not reuse it.
            final AudioStreamer streamer = capture;
            capture = null;
            Timer timer = new Timer();
            // Stop the recording 1000 ms later on a timer thread, not on the caller's thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    streamer.stopRecording(url);
                }
            }, 1000);
        }
    }

    public static RecordingUploader getInstance() {
        return instance;
    }

    public OutputStream getOutput() {
        return output;
    }

    public boolean isStreaming() {
        return this.connection != null && this.output != null;
    }
}
