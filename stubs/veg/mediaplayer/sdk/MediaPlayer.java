// Plain stand-in for the streaming player SDK's view (the SDK is not served here; a renderer is not
// rebuilt): Open takes the configuration, starts at once and reports a successful play to the
// callback; Stop and Close report the stop. It draws nothing, so it buffers no frames and renders at no
// position, and a playback rate (setFFRate) changes nothing.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

public class MediaPlayer extends FrameLayout {
    public enum PlayerState { Closed, Opening, Opened, Started, Paused, Stopped }

    /** What the player holds between source, decoder and renderer: nothing, as it decodes nothing. */
    public static class BuffersState {
        public int getBufferFramesSourceAndVideoDecoder() { return 0; }
        public int getBufferFramesBetweenVideoDecoderAndVideoRenderer() { return 0; }
        public int getBufferVideoLatency() { return 0; }
        public int getBufferAudioLatency() { return 0; }
    }

    public enum PlayerNotifyCodes {
        PLP_PLAY_SUCCESSFUL(1), CP_INIT_FAILED(2), CP_STOPPED(3), CP_ERROR_DISCONNECTED(4), CP_RECORD_STOPPED(5);

        private final int value;

        PlayerNotifyCodes(int value) { this.value = value; }

        public int getValue() { return value; }

        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value) return code;
            }
            return null;
        }
    }

    public interface MediaPlayerCallback {
        int Status(int status);
        int OnReceiveData(ByteBuffer buffer, int size, long time);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState state = PlayerState.Closed;
    private MediaPlayerCallback callback;

    public MediaPlayer(Context context) { super(context); }

    public PlayerState getState() { return state; }

    public void setFFRate(int rate) { }

    public BuffersState getInternalBuffersState() { return new BuffersState(); }

    public long getRenderPosition() { return 0; }

    public void Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        this.callback = callback;
        state = config.getConnectionUrl() == null ? PlayerState.Closed : PlayerState.Started;
        PlayerNotifyCodes code = state == PlayerState.Started ? PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL : PlayerNotifyCodes.CP_INIT_FAILED;
        handler.post(() -> callback.Status(code.getValue()));
    }

    public void Stop() {
        if (state == PlayerState.Started) {
            state = PlayerState.Stopped;
            if (callback != null) callback.Status(PlayerNotifyCodes.CP_STOPPED.getValue());
        }
    }

    public void Close() {
        state = PlayerState.Closed;
        callback = null;
    }
}
