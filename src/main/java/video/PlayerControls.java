/*
 * Operations callers use to drive a video player: play a URL in a sized region of a layout, show
 * or hide it, stop it, and switch between landscape and portrait sizing.
 */
package video;

import android.content.Context;
import android.widget.RelativeLayout;

public interface PlayerControls {
    void playVideo(Context context, RelativeLayout layout, String connectionUrl, int marginLeft, int marginTop, int width, int height, long startTime, long durationLimit);
    void setVisible(boolean visible);
    void stop(boolean timeout);
    void setLandscapeLayout();
    void setPortraitLayout();
}
