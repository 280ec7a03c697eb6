/*
 * Public-field frame holder that IpcSDKManager passes, with a client id, to its native live and
 * playback video and audio stream readers.
 */
package com.garnorex.ipcsdk;

public class FrameObj {
    public int mediatype;
    public int audiobitRate;
    public int sampale;
    public byte[] data;
    public int len;

    public byte[] y_bytes;
    public byte[] u_bytes;
    public byte[] v_bytes;

    public int vWidth;
    public int vHeight;
    public int videobitRate;
    public int frameRate;
    public int frameTag;
    public int isKey;
    public int channel;
    public int decfmt;
    public long pts;
}
