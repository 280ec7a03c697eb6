package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import backend.VivaBackend;

@RunWith(RobolectricTestRunner.class)
public class RecordingUploaderTest {
    private VivaBackend backend;

    @Before
    public void start() throws Exception {
        backend = new VivaBackend().start();
        // The microphone hears a steady sample of 1000, 10 ms at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                int count = Math.min(sizeInShorts, 80);
                for (int i = 0; i < count; i++) audioData[offsetInShorts + i] = 1000;
                return count;
            }
        });
    }

    @After
    public void stop() throws Exception {
        ShadowAudioRecord.clearSource();
        backend.stop();
    }

    @Test
    public void pushToTalkPostsMuLawAudio() throws Exception {
        String url = backend.url() + "intercom/audio";
        RecordingUploader uploader = RecordingUploader.getInstance();
        uploader.toggle(url);
        // a second toggle within a second is dropped
        uploader.toggle(url);
        Thread.sleep(1100);
        uploader.toggle(url);
        for (int i = 0; i < 300 && backend.intercomAudio.isEmpty(); i++) Thread.sleep(10);

        assertEquals(1, backend.intercomAudio.size());
        assertEquals("audio/basic", backend.intercomContentTypes.get(0));
        byte[] audio = backend.intercomAudio.get(0);
        assertTrue(audio.length > 0);
        // 1000 in mu-law, sent inverted: 0xCE
        for (byte b : audio) assertEquals((byte) 0xCE, b);
    }
}
