/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM, turns each sample into one mu-law byte and
 * writes the bytes to the RecordingUploader output stream on a worker thread. initRecorder must
 * run first. startRecording waits for the uploader to be streaming and then starts the worker.
 * stopRecording clears the flag that the worker loop polls. When the loop ends, the worker closes
 * the stream, checks the upload response and releases the recorder.
 */
package com.nordelia.viva;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.IOException;

import app.util.AppUtils;

public class AudioStreamer {
    private AudioRecord audioRecord;
    /**
     * Written by whoever calls stopRecording and read by the worker thread, hence volatile.
     */
    private volatile boolean recording = false;

    private short[] samples;
    private byte[] encoded;

    private int bufferSize;

    public void initRecorder() {
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // incoming audio data
        samples = new short[bufferSize];
        // encoded audio data (uLaw encoding)
        encoded = new byte[bufferSize];

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    void startRecording() {
        // Blocks the calling thread, polling every 10 ms, until the uploader reports it is
        // streaming; an interrupt is only logged and polling continues.
        while (!RecordingUploader.getInstance().isStreaming()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                AppUtils.logDebug("Start audio recording error: " + e.getMessage());
            }
        }

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            AppUtils.logDebug("getState() != STATE_INITIALIZED");
            return;
        }

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            AppUtils.logDebug(e.getMessage());
            return;
        }

        recording = true;
        Thread mRecordThread = new Thread(new Runnable() {
            public void run() {
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(RecordingUploader.getInstance().getOutput());
                    while (recording) {
                        int numberOfShort = audioRecord.read(samples, 0, bufferSize);
                        for (int i = 0; i < numberOfShort; i++) {
                            encoded[i] = encodeMuLaw(samples[i]);
                        }
                        // One output byte per sample read, so the stream carries half as many
                        // bytes as the PCM it came from.
                        dos.write(encoded, 0, numberOfShort);
                    }
                    dos.close();
                    RecordingUploader.getInstance().checkResponse();
                } catch (IOException e) {
                    AppUtils.logDebug(e.getMessage());
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                audioRecord.stop();
                audioRecord.release();
                // With the recorder nulled, initRecorder has to run again before the next
                // startRecording.
                audioRecord = null;
            }
        });
        mRecordThread.start();
    }

    /**
     * Encode a 2-byte sample into a u-law encoded byte.
     * @param sample The 16 bit sample to convert to uLaw
     * @return The uLaw encoded sample
     */
    private static byte encodeMuLaw(short sample) {
        int sign,exponent, mantissa;
        byte ulawByte;

        // Worked example for 1000: there is no sign and no clip, and the bias gives 1132 (0x046C).
        // Its highest checked bit set is 0x0400, so the exponent is 3. The mantissa is (1132 >> 6)
        // & 0x0f = 1, giving 0x31, which is sent inverted as 0xCE.
        sign = (sample & 0x8000);
        if (sign != 0 ){
            sample = (short) -sample;
            sign = 0x80;
        }

        // Clipping at 0x7f7b keeps the value after the bias at or below 0x7fff, still a positive
        // short.
        if (sample > 0x7f7b ) {
            sample = 0x7f7b;
        }

        // add the mu-law bias of 132
        sample = (short) (sample + 0x84);
        // After the bias, bit 7 or a higher bit is set, so the scan stops at exponent 0 at the
        // latest.
        exponent = 7;
        for (short expMask = 0x4000; (sample & expMask) == 0;
             exponent--, expMask>>= 1) {
        }
        mantissa=(sample >> (exponent + 3)) & 0x0f;
        ulawByte=(byte) (sign | exponent << 4 | mantissa);

        // uLaw is transmitted inverse
        return (byte) ~ulawByte;
    }

    void stopRecording(final String logMessage) {
        // The worker exits after its current read returns; stream and recorder cleanup happen on
        // that thread, not here.
        recording = false;
    }
}
