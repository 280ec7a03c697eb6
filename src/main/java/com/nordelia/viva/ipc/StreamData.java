/*
 * Mutable pairing of a frame with a flag marking it as audio rather than video, with getters and
 * setters for both.
 */
package com.nordelia.viva.ipc;

import com.garnorex.ipcsdk.FrameObj;

import java.io.Serializable;

public final class StreamData implements Serializable {
    private FrameObj frameObj;
    private boolean isAudio;

    public StreamData(FrameObj frameObj, boolean isAudio) {
        this.frameObj = frameObj;
        this.isAudio = isAudio;
    }

    public final FrameObj getFrameObj() {
        return this.frameObj;
    }

    public final boolean isAudio() {
        return this.isAudio;
    }

    public final void setAudio(boolean isAudio) {
        this.isAudio = isAudio;
    }

    public final void setFrameObj(FrameObj frameObj) {
        this.frameObj = frameObj;
    }

    /**
     * The no-argument constructor leaves the frame null and isAudio false, so the setters must
     * fill it before use.
     */
    public StreamData() {
    }
}
