/*
 * Runs one embedded video session for the app's web page, leaving decoding and surfaces to
 * subclasses. playVideo ends a loaded session and starts a once-a-second timer that reports play
 * time to the web side and ends playback after endPoint. It then converts the requested box to
 * pixels and calls initPlayer and a layout hook. startPlaybackDelayed starts the player and shows
 * its surface 600 ms later. stop and the archive button lead through performStop to closePlayer,
 * which cancels the timer, calls releasePlayer, removes the session's views and sends "stop". The
 * timer, elapsedTime, layout and pixel sizes are shared between these steps, and isLoaded guards
 * most of them.
 */
package video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import app.layout.LayoutConfig;
import app.util.AppUtils;
import app.web.bridge.WebViewController;
import com.nordelia.viva.BottomNavigationController;
import com.nordelia.viva.MainActivity;
import com.nordelia.viva.R;
import logging.Logger2;

import java.util.Timer;
import java.util.TimerTask;

public abstract class VideoPlayerBase implements PlayerControls {

    /**
     * Looked up in the main activity when the player object is built, so that activity's layout
     * must already be set; playVideo attaches the click handlers.
     */
    protected final ImageButton closeButton = MainActivity.getInstance2().findViewById(R.id.closeIcon);
    protected final AppCompatImageButton archiveButton = MainActivity.getInstance2().findViewById(R.id.archiveIcon);

    /**
     * Daemon timer for the running session; closePlayer and a failed start cancel it and set it to
     * null.
     */
    protected Timer timer;
    protected boolean playing = false;
    /**
     * Milliseconds counted by the timer since playVideo, 1000 per tick whether or not video is
     * playing.
     */
    protected long elapsedTime;

    /**
     * Pixel sizes filled by playVideo and used by the two layout methods.
     */
    protected int portraitHeight;
    protected int portraitWidth;
    protected int portraitLeftMargin;
    protected int portraitTopMargin;
    protected int screenHeight;
    protected int screenWidth;
    protected int landscapeLeftMargin;
    protected int landscapeTopMargin;
    protected RelativeLayout layout;

    /**
     * Undoes what a session set up: the portrait lock on a standard layout, the keep-screen-on
     * flag (cleared on the UI thread), the player, both buttons and the preview on the web side.
     * The bottom bar is shown again unless archiveVisible is true, which onArchiveClick passes
     * while it moves to the scenes page.
     */
    private void performStop(boolean archiveVisible) {
        AppUtils.logDebug("Stopping");
        MainActivity mainActivity = MainActivity.getInstance2();
        if (LayoutConfig.factory.resolveType(mainActivity.getApplicationContext()) == LayoutConfig.LayoutType.STANDARD) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.getInstance().log("Wake lock flag from VideoPlayerImpl.doStop: DISABLED");
                MainActivity.getInstance2().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        closePlayer();
        closeButton.setVisibility(View.INVISIBLE);
        archiveButton.setVisibility(View.INVISIBLE);
        sendWebMessage("closeVideoPreview", null);
        if (LayoutConfig.factory.resolveType(mainActivity.getApplicationContext()) == LayoutConfig.LayoutType.TABLET) {
            MainActivity.getInstance2().setControlsEnabled(true);
        }
        BottomNavigationController.instance.setVisible2(!archiveVisible);
        MainActivity.getInstance2().setControlsEnabled(true);
    }

    /**
     * A filter starting with "A218:" gets a new WlGLVideoPlayer on each call; anything else, null
     * included, gets the shared VideoPlayer instance.
     */
    public static PlayerControls createPlayer(String filterString) {
        if (filterString != null && filterString.startsWith("A218:")) return new WlGLVideoPlayer();
        else return VideoPlayer.getInstance();
    }

    @Override
    public void stop(boolean playArchive) {
        performStop(playArchive);
    }

    public void dismiss() {
        VideoStopper.stop(this);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onArchiveClick(View v) {
        //hide the player page and show the scenes page
        stop(true);

        WebViewController controller = WebViewController.getInstance();
        controller.evaluateScript("('app.goToScenes')");
    }

    @Override
    public void playVideo(Context ctx, RelativeLayout layout, String url, int leftMarginPortrait, int topMarginPortrait, int widthPortrait, int heightPortrait, long startPoint, long endPoint) {
        // One session at a time: a loaded player is dismissed before the state is reset.
        if (isLoaded()) {
            AppUtils.logDebug("playVideo called when player already loaded");
            dismiss();
        }

        playing = false;
        elapsedTime = 0;

        // Cancelling the old timer first keeps two tick loops from adding to the same elapsedTime.
        if (timer != null) timer.cancel();
        timer = new Timer(true);
        // First tick after 1 s, then every 1 s. The reported time is elapsedTime + startPoint,
        // e.g. a startPoint of 30000 gives "30000", "31000" and so on while playing.
        timer.schedule(new TimerTask() {
            public void run() {
                if (isPlaying()) sendWebMessage("time", String.valueOf(elapsedTime + startPoint));

				// endPoint is compared with elapsedTime alone, not with elapsedTime + startPoint;
				// endPoint 5000 is first passed at the seventh tick (elapsedTime 6000), and 0 or
				// less means no end. dismiss is posted to the UI thread because it changes views.
				if (endPoint > 0 && elapsedTime > endPoint) {
					MainActivity.getInstance2().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismiss();

							BottomNavigationController.instance.setVisible2(true);
						}
					});
				}
                elapsedTime += 1000;
            }
        }, 1000, 1000);

        sendWebMessage("status", "connecting");

        this.layout = layout;
        // Arguments are in density-independent units; e.g. 180 at density 2.0 becomes 360 pixels.
        float density = ctx.getResources().getDisplayMetrics().density;
        portraitHeight = Math.round(heightPortrait * density);
        portraitWidth = Math.round(widthPortrait * density);
        portraitLeftMargin = Math.round(leftMarginPortrait * density);
        portraitTopMargin = Math.round(topMarginPortrait * density);

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The display's size is in pixels already; the landscape player fills it whichever way the phone is held now.
        screenHeight = Math.min(size.x, size.y);
        screenWidth = Math.max(size.x, size.y);
        landscapeTopMargin = landscapeLeftMargin = 0;

        // Exceptions from initPlayer or the layout calls are logged, the session is closed and
        // "stop" is sent to the web side. playVideo still returns normally.
        try {
            initPlayer(layout, url, startPoint, endPoint);

            if (isPortrait(ctx)) {
                setPortraitLayout();
            } else {
                setLandscapeLayout();
            }
            // Handlers are set on every call, replacing those of an earlier session.
            closeButton.setOnClickListener(this::onCloseClick);
            archiveButton.setOnClickListener(this::onArchiveClick);
            closeButton.setVisibility(View.INVISIBLE);
            archiveButton.setVisibility(View.INVISIBLE);

            // The surface stays hidden until startPlaybackDelayed shows it.
            setSurfaceVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e("VideoUtil", "error: " + e.getMessage(), e);
            // closePlayer returns at once when nothing is loaded, so in that case the timer is
            // stopped here instead.
            if (isLoaded()) {
                closePlayer();
            } else {
                if (timer != null) timer.cancel();
                timer = null;
                sendWebMessage("stop", null);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Needs layout, which is null until playVideo has run.
        layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        setSurfaceVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setLandscapeLayout() {
        AppUtils.logDebug("play orientation landscape video");
        // Ignored when nothing is loaded; the box is the display's long side by its short side, at
        // the top-left corner.
        if (isLoaded()) {
            RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            svParams.leftMargin = landscapeLeftMargin;
            svParams.topMargin = landscapeTopMargin;
            applyLayoutParams(svParams);
        }
    }
    
    @Override
    public void setPortraitLayout() {
        AppUtils.logDebug("play orientation portrait video");
        // Uses the pixel box computed in playVideo.
        if (isLoaded()) {
            RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(portraitWidth, portraitHeight);
            svParams.leftMargin = portraitLeftMargin;
            svParams.topMargin = portraitTopMargin;
            applyLayoutParams(svParams);
        }
    }

    private boolean isPortrait(Context ctx) {
        // A null context counts as not portrait, so playVideo then picks the landscape layout.
        return ctx != null && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void closePlayer() {
        // A second call, or a call before loading, only logs and returns.
        if (!isLoaded()) {
            AppUtils.logDebug("Already stopped");
            return;
        }

		if (timer != null) timer.cancel();

		timer = null;
        AppUtils.logDebug("Closing player");
        setSurfaceVisibility(View.INVISIBLE);
        releasePlayer();
        AppUtils.logDebug("Closed player");
        // The views that this player added (those in the layout now) are taken away 100 ms after
        // release, on the UI thread, because Android views may only be changed there; a next
        // player's views stay.
        final java.util.List<View> added = new java.util.ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) added.add(layout.getChildAt(i));
        Timer t = new Timer(true);
        t.schedule(new TimerTask() {

            private void removeViews() {
                for (View view : added) layout.removeView(view);
                AppUtils.logDebug("Removed the player's views");
            }

            @Override
            public void run() {
                MainActivity.getInstance2().runOnUiThread(() -> removeViews());
            }
        }, 100);

        AppUtils.logDebug("Sending web message");
        // Sent at once, before the delayed view removal has run.
        sendWebMessage("stop", null);
    }

    /**
     * Asks for sensor orientation, starts the player at once and schedules the reveal 600 ms later
     * on the UI thread; if the player was closed in the meantime, the surface stays hidden and the
     * keep-screen-on flag is not set.
     */
    protected void startPlaybackDelayed() {
        final MainActivity mainActivity = MainActivity.getInstance2();
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        Timer t = new Timer(true);
        t.schedule(new TimerTask() {

            private void showPlayer(MainActivity captured, MainActivity static1) {
                if (!isLoaded()) {
					return;
				}

                isPortrait(captured);

                closeButton.setVisibility(View.INVISIBLE);
                archiveButton.setVisibility(View.INVISIBLE);
                setSurfaceVisibility(View.VISIBLE);
                Logger2.getInstance().log("Wake lock flag from VideoPlayerImpl.PLP_PLAY_SUCCESSFUL: ENABLED");
                // Cleared again in performStop.
                static1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }

            @Override
            public void run() {
                MainActivity static1 = MainActivity.getInstance2();
				static1.runOnUiThread(() -> showPlayer(mainActivity, static1));
                // Sent from the timer thread only while the player is still loaded.
                if (isLoaded()) sendWebMessage("play", null);
            }
        }, 600);

        startPlayer();
    }

    /**
     * Called inside playVideo's try block; an exception thrown here ends the session there.
     */
    protected abstract void initPlayer(RelativeLayout layout, String url, long startPoint, long endPoint);

    protected abstract void releasePlayer();

    /**
     * Gates the layout methods, closePlayer and the delayed reveal.
     */
    protected abstract boolean isLoaded();

    protected abstract boolean isPlaying();

    protected abstract void startPlayer();

    /**
     * Receives sizes and margins already in pixels.
     */
    protected abstract void applyLayoutParams(RelativeLayout.LayoutParams params);

    protected abstract void setSurfaceVisibility(int visibility);

    protected void sendWebMessage(String action, String value) {
        WebViewController controller = WebViewController.getInstance();
        // Without a controller the event is dropped.
        if (controller != null) controller.sendVideoEvent(action, value);
    }
}
