/*
 * Plays a stream URL with the SDK MediaPlayer inside a given RelativeLayout and reports time and
 * status to the web view as video events. playVideo closes any earlier player first. It then
 * starts a one-second timer that reports time and enforces the duration limit, converts the
 * portrait region from dp to pixels, and takes the full display for landscape. Finally it adds the
 * player view hidden and opens it with this object as callback. Status reacts to SDK
 * notifications: after a successful play it shows the player and buttons and keeps the screen on,
 * and on a stopped recording it closes the video. Every close passes through closeVideo,
 * VideoStopper, stop and then doStop, which cancels the timer, stops and closes the player,
 * removes its view after 100 ms and clears the player field that the timer, UI and callback code
 * all check.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import app.layout.LayoutConfig;
import app.util.AppUtils;
import app.web.bridge.WebViewController;

import com.nordelia.viva.BottomNavigationController;
import com.nordelia.viva.MainActivity;
import com.nordelia.viva.R;

import logging.Logger2;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class VideoPlayer implements PlayerControls, MediaPlayer.MediaPlayerCallback {

	/**
	 * Null whenever no session is active; playVideo sets it and doStop clears it, and the timer,
	 * UI runnables and SDK callbacks all test it.
	 */
	private MediaPlayer player;
	private final ImageButton closeButton;
	private final AppCompatImageButton archiveButton;
	/**
	 * Per-session one-second ticker, cancelled by doStop or by the failure path in playVideo.
	 */
	private Timer timer;

	/**
	 * Pixel sizes, computed from the dp arguments times the screen density.
	 */
	private int portraitHeight;
	private int portraitWidth;
	private int portraitLeftMargin;
	private int portraitTopMargin;

	/**
	 * Full-display size, with the long side as width and no margins.
	 */
	private int landscapeHeight;
	private int landscapeWidth;
	private int landscapeLeftMargin;
	private int landscapeTopMargin;

	/**
	 * Milliseconds counted by the timer since playVideo, advanced on every tick even before
	 * playback starts.
	 */
	private long elapsedTime;
	private RelativeLayout layout;

	/**
	 * Created when the class loads, so the constructor's button lookups need
	 * MainActivity.getInstance2() to hold the inflated views by then.
	 */
	private static VideoPlayer instance = new VideoPlayer();

	/**
	 * Both buttons come from the main activity's view tree, so every instance shares the same two
	 * buttons and their listeners.
	 */
	public VideoPlayer() {
		closeButton = (ImageButton) MainActivity.getInstance2().findViewById(R.id.closeIcon);
		archiveButton = (AppCompatImageButton) MainActivity.getInstance2().findViewById(R.id.archiveIcon);
	}

	@Override
	public void playVideo(final Context context, final RelativeLayout layout, String connectionUrl, int marginLeft, int marginTop, int width, int height, final long startTime, final long duration) {
		// Re-entry closes the old session first, which cancels its timer and schedules removal of
		// its view.
		if (player != null) {
			AppUtils.logDebug("playVideo called when player already loaded");
			closeVideo();
		}
		// Reset because the closeVideo above sets it; otherwise an init failure of this new
		// session would go unreported.
		stopRequested = false;

		elapsedTime = 0;
		timer = new Timer(true);
		// Report the playback time every second and close the video once the duration limit is passed
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				// Reads the field once, because another thread may clear it between the check and
				// the getState call.
				MediaPlayer current = player;
				boolean isPlayerPlaying = current != null && current.getState() == MediaPlayer.PlayerState.Started;
				if (isPlayerPlaying) {
					// Example: with startTime 30000, ticks report 30000, 31000, 32000 and so on,
					// but only while the player is in the Started state.
					sendWebMessage("time", String.valueOf(elapsedTime + startTime));
				}

				// Stop the video when an end time has been specified, and we're after the end.
				if (duration > 0 && elapsedTime > duration) {
					// Example: with duration 5000, the check first passes on the tick where
					// elapsedTime is 6000, about seven seconds after start; the close is posted to
					// the UI thread.
					MainActivity.getInstance2().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeVideo();
							BottomNavigationController.instance.setVisible2(true);
						}
					});
				}
				// The increment comes after the checks, so the first tick reports startTime
				// itself.
				elapsedTime += 1000;
			}
		}, 1000, 1000);
		sendWebMessage("status", "connecting");
		this.layout = layout;

		// Example: width 320 dp at density 2.0 gives portraitWidth 640 px.
		float density = context.getResources().getDisplayMetrics().density;
		portraitHeight = Math.round((float) height * density);
		portraitWidth = Math.round((float) width * density);
		portraitLeftMargin = Math.round(marginLeft * density);
		portraitTopMargin = Math.round(marginTop * density);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// getSize gives pixels already: the landscape player fills the display, whichever way the phone is held now
		landscapeHeight = Math.min(size.x, size.y);
		landscapeWidth = Math.max(size.x, size.y);
		landscapeLeftMargin = 0;
		landscapeTopMargin = 0;

		try {
			MainActivity activity = MainActivity.getInstance2();
			MediaPlayerConfig.setLogLevelForNativePart(MediaPlayerConfig.LogLevel.NONE);
			MediaPlayerConfig.setLogLevelForMediaPart(MediaPlayerConfig.LogLevel.NONE);

			// create config
			MediaPlayerConfig cfg = new MediaPlayerConfig();
			// set URL
			cfg.setConnectionUrl(connectionUrl);
			// The protocol is chosen by URL scheme; any other scheme leaves the config's protocol
			// unset.
			if (connectionUrl.startsWith("rtsp://") || connectionUrl.startsWith("rtsps://")) {
				cfg.setConnectionNetworkProtocol(1);
			} else if (connectionUrl.startsWith("http://")) {
				cfg.setConnectionNetworkProtocol(2);
			} else if (connectionUrl.startsWith("https://")) {
				cfg.setConnectionNetworkProtocol(3);
			}

			// more connection parameters
			cfg.setConnectionDetectionTime(1000);      // 1 s connection detection time
			cfg.setConnectionBufferingTime(1000);     // 1 s buffering time
			cfg.setFadeOnStart(0);

			cfg.setDecodingType(1);
			cfg.setRendererType(1);
			cfg.setSynchroEnable(1);
			cfg.setSendKeepAlive(0);
			cfg.setDataReceiveTimeout(5000);                                // 5 sec data receive timeout
			// The start offset is applied only when startTime exceeds one second and a duration
			// limit is given.
			if (startTime > 1000 && duration > 0) {
				cfg.setStartOffest(startTime);
			}

			// The player view is built on the main activity, not on the passed context.
			player = new MediaPlayer(activity);
			// doStop later removes this view alone from the layout.
			layout.addView(player);

			// Initial screen flip if needed
			// Start video orientation needs to be correct
			if (context.getResources().getConfiguration().orientation == 1) {
				setPortraitLayout();
			} else {
				setLandscapeLayout();
			}


			// Button to close the video
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeVideo();
					BottomNavigationController.instance.setVisible2(true);
					MainActivity.getInstance2().setControlsEnabled(true);
				}
			});

			// Closes the video, re-enables controls and then sends the script string to the web
			// view, logging instead when either singleton is null.
			archiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeVideo();
					MainActivity mainActivity = MainActivity.getInstance2();
					if (mainActivity != null) {
						mainActivity.setControlsEnabled(true);
					} else {
						Logger2.getInstance()
								.e("VEG2VideoPlayer:: Error MainActivity is null when pressing archiveButton");
					}
					WebViewController webViewController = WebViewController.getInstance();
					if (webViewController != null) {
						webViewController.evaluateScript("('app.goToScenes')");
					} else {
						Logger2.getInstance()
								.e("VEG2VideoPlayer:: Error WebViewController is null when pressing archiveButton");
					}
				}
			});


			// All three views stay hidden until the PLP_PLAY_SUCCESSFUL handling shows them.
			player.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			archiveButton.setVisibility(View.INVISIBLE);

			// Opening hands this object to the SDK, which later calls Status and OnReceiveData.
			player.Open(cfg, this);

		} catch (Exception e) {
			// Failures are logged and reported. Without a player, stop cannot cancel the timer, so it is cancelled here.
			Log.e("VideoUtil", "error: " + e.getMessage(), e);
			if (player == null && timer != null) {
				timer.cancel();
				timer = null;
			}
			sendWebMessage("connect_failed", "foo");
		}

	}

	@Override
	public int OnReceiveData(ByteBuffer buffer, int size, long time) {
		// we do not receive the data, but we need to have this callback
		return 0;
	}

	/**
	 * Maps the SDK notify code to an enum, turns the handled codes into web messages or closing,
	 * and returns 0 in every case.
	 */
	@Override
	public int Status(int nStatusID) {
		MediaPlayer.PlayerNotifyCodes status = MediaPlayer.PlayerNotifyCodes.forValue(nStatusID);

		AppUtils.logDebug("Player status: " + status);

		switch (status) {
			case PLP_PLAY_SUCCESSFUL: {

				final Activity mainActivity = MainActivity.getInstance2();
				// Lets rotation follow the sensor once playing; doStop locks portrait again on
				// STANDARD layouts.
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				// Delay showing of buttons till orientation change is finished and close button can be moved to front
				new Timer(true).schedule(new TimerTask() {
					public void run() {
						final MainActivity mainActivity = MainActivity.getInstance2();
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Guards against a stop that happens during the 600 ms delay.
								if (player == null) {
									return;
								}
								// Buttons are only shown in landscape
								if (mainActivity.getApplicationContext().getResources().getConfiguration().orientation == 1) {
									closeButton.setVisibility(View.INVISIBLE);
									archiveButton.setVisibility(View.INVISIBLE);
								} else {
									closeButton.setVisibility(View.VISIBLE);
									closeButton.bringToFront();
									archiveButton.setVisibility(View.VISIBLE);
									archiveButton.bringToFront();
								}
								player.setVisibility(View.VISIBLE);
								Logger2.getInstance()
										.e("Wake lock flag from Veg2VideoPlayer.PLP_PLAY_SUCCESSFUL: ENABLED");
								mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
						// Sent from the timer thread right after posting the UI work, so it does
						// not wait for the views to appear.
						sendWebMessage("play", null);
					}
				}, 600);
				// Clear any frame layout of the player that still holds an image view
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (player == null) {
							return;
						}
						int count = player.getChildCount();
						for (int i = 0; i < count; i++) {
							View v = player.getChildAt(i);
							if (v instanceof FrameLayout) {
								FrameLayout frame = (FrameLayout) v;
								// removeAllViews empties the frame, so getChildCount drops to 0
								// and this inner loop ends after the first image view.
								for (int j = 0; j < frame.getChildCount(); j++) {
									View vv = frame.getChildAt(j);
									if (vv instanceof ImageView) {
										frame.removeAllViews();
									}
								}
							}
						}
					}
				});
				break;
			}
			// A disconnect is reported as "connecting" and a stop as "buffering", leaving the
			// session open.
			case CP_ERROR_DISCONNECTED:
				sendWebMessage("status", "connecting");
				break;
			case CP_STOPPED:
				sendWebMessage("status", "buffering");
				break;
			// Reports an error and closes on the UI thread; the null check skips the close when
			// the session has already ended.
			case CP_RECORD_STOPPED:
				sendWebMessage("error", "");
				MainActivity.getInstance2().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (player == null) {
							return;
						}
						closeVideo();
						BottomNavigationController.instance.setVisible2(true);
					}
				});
				break;
			// Init failures raised by a requested stop are silenced; stop sets the flag before
			// doStop closes the player.
			case CP_INIT_FAILED:
				if (!stopRequested) {
					sendWebMessage("connect_failed", "foo");
				}
				break;

			default:
				break;
		}

		return 0; // ignore
	}

	/**
	 * Resets orientation and the keep-screen-on flag before the null check, then tears down the
	 * session in order: timer, views, web notice, player, view removal, field.
	 */
	private void doStop() {
		AppUtils.logDebug("Stopping");
		MainActivity activity = MainActivity.getInstance2();

		LayoutConfig.LayoutResolver resolver = LayoutConfig.factory;
		if (resolver.resolveType(activity.getApplicationContext()) == LayoutConfig.LayoutType.STANDARD) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Disable FLAG_KEEP_SCREEN_ON when video session ends
				Logger2.getInstance()
						.e("Wake lock flag from Veg2VideoPlayer.doStop: DISABLED");
				MainActivity.getInstance2().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});

		// A second stop that races the first finds nothing more to tear down.
		if (player == null) {
			AppUtils.logDebug("Already stopped");
			return;
		}

		if (timer != null) {
			timer.cancel();
		}

		timer = null;

		AppUtils.logDebug("Closing player");
		player.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);
		archiveButton.setVisibility(View.INVISIBLE);

		sendWebMessage("closeVideoPreview", null);
		// Tablets re-enable controls here; on other layouts only the button handlers do so.
		if (resolver.resolveType(activity.getApplicationContext()) == LayoutConfig.LayoutType.TABLET) {
			MainActivity.getInstance2().setControlsEnabled(true);
		}
		// Stop comes before Close; the player is not reused afterwards.
		player.Stop();
		player.Close();
		AppUtils.logDebug("Closed player");

		// The removal of this player's view is deferred 100 ms and posted to the UI thread; a next
		// player's view stays.
		final View added = player;
		// Captured because player is cleared just below and a following playVideo may replace
		// layout before the delayed removal runs.
		final RelativeLayout container = layout;
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				MainActivity.getInstance2().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						container.removeView(added);
						AppUtils.logDebug("Removed the player's view");
					}
				});
			}
		}, 100);
		// Clearing the field ends the session for every null check in the timer, UI runnables and
		// SDK callbacks.
		player = null;
		AppUtils.logDebug("Sending web message");
		sendWebMessage("stop", null);
	}

	@Override
	public void setVisible(boolean visible) {
		// Applies the state to the whole layout and to each direct child of the player, but not to
		// the player view itself.
		final int viewState = visible ? View.VISIBLE : View.INVISIBLE;
		this.layout.setVisibility(viewState);
		if (player != null) {
			int count = player.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = player.getChildAt(i);
				v.setVisibility(viewState);
			}
		}
	}

	/**
	 * True from stop until the next playVideo; it silences CP_INIT_FAILED reports.
	 */
	private boolean stopRequested = false;

	/**
	 * Stop the stream
	 */
	@Override
	public void stop(final boolean timeout) {
		if (player == null) {
			return;
		}
		stopRequested = true;
		synchronized (VideoPlayer.class) {
			doStop();
		}

	}

	@Override
	public void setLandscapeLayout() {
		AppUtils.logDebug("play orientation landscape video");

		if (player != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(landscapeWidth, landscapeHeight);
			params.leftMargin = landscapeLeftMargin;
			params.topMargin = landscapeTopMargin;
			player.setLayoutParams(params);
		}
	}

	@Override
	public void setPortraitLayout() {
		AppUtils.logDebug("play orientation portrait video");

		if (player != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(portraitWidth, portraitHeight);
			params.leftMargin = portraitLeftMargin;
			params.topMargin = portraitTopMargin;
			player.setLayoutParams(params);
		}
	}

	/**
	 * Returns the instance created at class load.
	 */
	public static VideoPlayer getInstance() {
		return instance;
	}

	/**
	 * Goes through VideoStopper, which calls stop(false).
	 */
	public void closeVideo() {
		VideoStopper.stop(this);
	}

	/**
	 * When no WebViewController exists, the event is dropped without notice.
	 */
	private void sendWebMessage(String msg, String data) {
		WebViewController wvc = WebViewController.getInstance();
		if (wvc != null) {
			wvc.sendVideoEvent(msg, data);
		}
	}
}
