package app.web.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.nordelia.viva.BottomNavigationController;
import com.nordelia.viva.AppLifecycleCallbacks;
import com.nordelia.viva.MainActivity;
import com.nordelia.viva.R;
import com.nordelia.viva.RecordingUploader;
import com.nordelia.viva.barcode.BarcodeCaptureActivity;
import com.nordelia.viva.devices.DevicesActivity;
import com.nordelia.viva.devices.zte.OptionZTEActivity;
import com.nordelia.viva.energy.ui.EnergyDataActivity;
import com.nordelia.viva.getsmarthome.GetSmartHomeScreenActivity;
import com.nordelia.viva.iot.awsiot.messages.MqttMessage;
import com.nordelia.viva.iot.awsiot.messages.StringToMqttMessageConverter;
import com.nordelia.viva.ipc.CameraObject;
import com.nordelia.viva.ipc.IPCRepository;
import com.nordelia.viva.ipc.IPCUtilsKt;
import com.nordelia.viva.location.GeofenceManager;
import com.nordelia.viva.location.LocationAlertManager;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.nordelia.viva.login.PreauthenticationActivity;
import com.nordelia.viva.login.energy.EnergyDataLoginActivity;
import com.nordelia.viva.calvaria.CalvaRiaActivity;
import com.nordelia.viva.profile.ui.ProfileRemovedActivity;
import com.nordelia.viva.rulesEngine.RulesEngineActivity;
import com.nordelia.viva.security.AlarmState;
import com.nordelia.viva.security.SecurityCommunicator;
import com.nordelia.viva.subproduct.SubProductActivity;
import com.nordelia.viva.web.WebViewActivity;
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity;
import com.nordelia.viva.wizard.lge.LgAssociationActivity;
import com.nordelia.viva.wizard.lge.LgRemover;

import app.barcode.BarcodeResult;
import app.capabilities.Capabilities;
import app.errors.ErrorCodes;
import app.layout.LayoutConfig;
import logging.Logger2;
import app.mqtt.MqttManager;
import app.mqtt.commands.MqttCommandSender;
import app.thermostat2.ThermoBridge;
import app.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import video.PlayerControls;
import video.VideoPlayerBase;

/**
 * A WebViewClient that also acts as the JavaScript interface object, so one instance controls both
 * navigation and the native commands the page sends.
 */
public class WebViewController extends WebViewClient {
    /**
     * The most recently constructed controller, which getInstance returns; it is null until the
     * constructor first runs and is replaced by each new construction.
     */
    private static WebViewController instance;

    /**
     * Maps the sound names used by the "sound" command ("arm", "click") to raw resource ids; the
     * constructor fills it.
     */
    private Map<String, Integer> rawResources;

    /**
     * Turns the JSON text of a "sendMqttMessage" command into an MqttMessage; a null result means
     * the message is dropped.
     */
    private StringToMqttMessageConverter mqttConverter = new StringToMqttMessageConverter();

    private WebView webView;
    /**
     * The sound that is playing now, kept so that the next "sound" command can stop and release
     * it.
     */
    private MediaPlayer mediaPlayer;
    private Gson gson = new Gson();
    /**
     * The active video player, or null when none; "playVideo" sets it and stopVideo clears it, so
     * hide and show do nothing without a video.
     */
    private PlayerControls videoPlayer;

    /**
     * Makes sure MainActivity.onWebviewLoaded fires once per page load; reloadWebview sets it back
     * to false.
     */
    private boolean pageLoaded = false;

    /**
     * Callback names saved when an activity is launched, read later by handleActivityResult; an
     * empty name makes runJavascriptCallback do nothing.
     */
    private String gatewayCallback = "";
    private String webViewCallback = "";
    private String oAuthCallback = "";

    /**
     * Sets this object as the WebView's client first, so shouldOverrideUrlLoading controls
     * navigation from the start. It then exposes this object as window.vivaNative and a
     * DeviceInfoBridge as window.webInterface. Page content is not loaded here; loadWebview does
     * that. Objects injected this way only appear in the page after its next load.
     */
    public WebViewController(WebView webView) {
        Logger2.getInstance().log("WebViewController:: starting");
        this.webView = webView;
        this.webView.setWebViewClient(this);
        if (Logger2.isLoggable(4)) {
            Logger2.getInstance().log("Webview did load");
        }
        // Published before the JavaScript interfaces are added, so getInstance already returns
        // this controller while the WebView is being set up.
        instance = this;
        setOverScrollMode(webView);

        rawResources = new HashMap<>();
        putRawResource(R.raw.arm, "arm");
        putRawResource(R.raw.click2, "click");
        webView.addJavascriptInterface(this, "vivaNative");
        DeviceInfoBridge deviceInfoBridge = new DeviceInfoBridge();
        webView.addJavascriptInterface(deviceInfoBridge,"webInterface");
    }

    /**
     * Returns null after destroyWebView has cleared the field; callers check for null before using
     * the result.
     */
    private Context getContext() {
        if (webView != null) {
            return webView.getContext();
        }
        return null;
    }

    /**
     * Copies the recipient, body, subject and cc fields of the mailto URL into an ACTION_SEND
     * intent. The "message/rfc822" type limits the chooser to mail apps. The intent is started
     * from MainActivity, not from the WebView's context.
     */
    private void openMailto(String url) {
        MailTo mailTo = MailTo.parse(url);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
        i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        i.setType("message/rfc822");
        MainActivity.getInstance2().startActivity(i);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    private void openDialer(String url) {
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        MainActivity.getInstance2().startActivity(i);
    }

    /**
     * Runs on the UI thread, because shouldStartLoadWithRequest posts it there. args.get(0) is
     * always the callback name and the command's own arguments start at index 1, so the page must
     * send at least that first argument. Most branches index their arguments without checking the
     * list size. Unless a branch clears needsCallback, the method ends by calling
     * window.<name>(response), with "" as the default response. That means commands with nothing
     * to return still complete the page's callback.
     */
    private void handleCommand(Context context, String command, List<String> args) {
        MainActivity mainActivity = MainActivity.getInstance2();
        boolean needsCallback = true;
        String response = "";
        // The first argument is the name of the JavaScript callback
        String name = args.get(0);
        // Arguments are the sound name and a volume string. For example ('cb','click','0.5') plays
        // the click sound at half volume on both channels.
        if (command.equals("sound")) {
            String sound = args.get(1);
            String volume = args.get(2);
            // The sound name must be a key in rawResources, which holds only "arm" and "click".
            int resourceId = rawResources.get(sound);
            // The new player is created before the old one is touched, so if creation fails
            // (null), the sound already playing keeps going.
            MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), resourceId);
            if (mediaPlayer != null) {
                // Stops and releases the previous player before the new one starts, so only one
                // sound plays at a time and its native resources are freed.
                if (this.mediaPlayer != null) {
                    if (this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                // The same parsed volume is used for the left and right channels; Float.parseFloat
                // throws on text that is not a number.
                mediaPlayer.setVolume(Float.parseFloat(volume), Float.parseFloat(volume));
                mediaPlayer.start();
                this.mediaPlayer = mediaPlayer;
            }
        } else if (command.equals("log")) {
                // The page's log line is written only when log level 4 is enabled.
                String msg = args.get(1);
                if (Logger2.isLoggable(4)) {
                    Logger2.getInstance().logFormat("Log from web client: %s", msg);
                }
        } else if (command.equals("reload")) {
            reloadWebview();
        } else if (command.equals("alert")) {
            String title = args.get(1);
            String message = args.get(2);
            String accept = args.get(3);
            AppUtils.logDebug("Alert:%s ", title);
            // The dialog has a single negative button, labelled with args[3], whose listener is
            // empty, so pressing it just closes the dialog. The page's callback fires as soon as
            // the dialog is shown, not when it is dismissed.
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setNegativeButton(accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else if (command.equals("setUserId")) {
            String userId = args.get(1);
            AppUtils.setStringPref(context, "User ID", userId);
        }
        else if (command.equals("getToken")) {
            if (Logger2.isLoggable(4)) {
                Logger2.getInstance().logFormat("Command received from web client: %s", command);
            }
            // The token is returned through the callback at the end of the method.
            response = mainActivity.getToken();
        } else if (command.equals("getState")) {
            // Returns "foreground" or "background", as reported by
            // AppLifecycleCallbacks.ForegroundState.
            response = AppLifecycleCallbacks.ForegroundState.isForeground() ? "foreground" : "background";
        } else if (command.equals("getSSID")) {
            // Returns null when the connection is not wifi; runJavascriptCallback turns null into
            // "", so the page then sees an empty string.
            response = AppUtils.getConnectionType(context).equals("wifi") == false ? null : AppUtils.getWifiSsid(context);
        } else if (command.equals("getUID")) {
            response = AppUtils.getDeviceId(getContext());
        } else if (command.equals("put")) {
            String keyName = args.get(1);
            String valueToPut = args.get(2);

            // "put" and "get" store and read web configuration values through MainActivity, keyed
            // by args[1].
            mainActivity.putWebConfig(context, keyName, valueToPut);
        } else if (command.equals("get")) {
            response = mainActivity.getWebConfig(context, args.get(1));
        } else if (command.equals("logout")) {
            if (Logger2.isLoggable(4)) {
                Logger2.getInstance().logFormat("Command received from web client: %s", command);
            }
            // Logs out, then reloads the page so the web app starts from a fresh load; the reload
            // also resets pageLoaded.
            mainActivity.logout( true);
            reloadWebview();
        } else if (command.equals("playVideo")) {
            // Any running video is stopped first, so the videoPlayer field never points at a
            // player that is still playing.
            stopVideoIfRunning();
            // Disable bottom nav bar
            mainActivity.setControlsEnabled(false);

            // Arguments are source, x, y, width and height, then an optional start time and end
            // time in milliseconds at indexes 6 and 7.
            String videoSrc = args.get(1);
            int x = Integer.parseInt(args.get(2));
            int y = Integer.parseInt(args.get(3));
            int width = Integer.parseInt(args.get(4));
            int height = Integer.parseInt(args.get(5));

            // Missing times become 0, so ('cb','src','0','0','320','180') plays with both times
            // set to 0.
            long fromTimeMs = (args.size() >= 7) ? Long.parseLong(args.get(6)) : 0;
            long toTimeMs = (args.size() >= 8) ? Long.parseLong(args.get(7)) : 0;

            // A nonzero end time below 15000 ms is raised to 15000: 8000 becomes 15000, 0 stays 0
            // and 20000 is left as it is.
            if (toTimeMs > 0 && toTimeMs < 15000) {
                toTimeMs = 15000;
            }

            // The player is placed inside the videoplayer_holder layout of MainActivity, at the
            // position and size the page gives.
            RelativeLayout videoHolder = (RelativeLayout) MainActivity.getInstance2().findViewById(R.id.videoplayer_holder);

            // The player implementation is chosen from the source string by
            // VideoPlayerBase.createPlayer.
            videoPlayer = VideoPlayerBase.createPlayer(videoSrc);
            videoPlayer.playVideo(context, videoHolder, videoSrc, x, y, width, height, fromTimeMs, toTimeMs);
        } else if (command.equals("stopVideo")) {
            // Fades out only when the second argument equals "true" (in any case); a missing
            // argument means no fade.
            boolean fadeOut = args.size() > 1 && "true".equalsIgnoreCase(args.get(1));
            stopVideo(fadeOut);

            // Enable bottom nav bar only if device is a tablet
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                mainActivity.setControlsEnabled(true);
            }
        } else if (command.equals("hideVideo")) {
            // "hideVideo" and "showVideo" do nothing when no player is active.
            if (videoPlayer != null) {
                videoPlayer.setVisible(false);
            }
        } else if (command.equals("showVideo")) {
            if (videoPlayer != null) {
                videoPlayer.setVisible(true);
            }
        } else if (command.equals("toggleMic")) {
            String which = args.get(1);
            toggleMic(which);
        } else if (command.equals("setIdleTimerDisabled")) {
            String what = args.get(1);
            // "1" keeps the screen on; any other value lets it time out again.
            if ("1".equals(what)) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (command.equals("setEndpoints")) {
            // args[1] is only logged; args[2] to args[4] are saved as endpoint preferences.
            String endpoint = args.get(1);
            String endpoint2 = args.get(2);
            String lambdaEndpoint = args.get(3);
            String lambdaEndpointDev = args.get(4);

            AppUtils.logDebug("Display endpoint: %s", endpoint);
            AppUtils.logDebug("Api endpoint: %s", endpoint2);
            AppUtils.setStringPref(context, "endpoint.api",endpoint2);
            AppUtils.setStringPref(context, "lambda.endpoint.api",lambdaEndpoint);
            AppUtils.setStringPref(context, "lambda.endpoint.api.dev",lambdaEndpointDev);

            // A sixth argument is optional and is saved under "lds.cloud.endpoint.api" when
            // present.
            if (args.size() > 5) {
                String lambdaEndpoint2 = args.get(5);

                AppUtils.logDebug("Lambda api endpoint: %s", lambdaEndpoint);
                AppUtils.setStringPref(context, "lds.cloud.endpoint.api", lambdaEndpoint2);
            }
        } else if (command.equals("loading")) {
            // The tag is optional and becomes null when the page leaves it out.
            String tag = (args.size() > 1) ? args.get(1) : null;
            mainActivity.setCurrentTag(tag);
        } else if (command.equals("loaded")) {
            if (Logger2.isLoggable(3)) {
                Logger2.debug("foreground webview has loaded");
            }
            // Only the first "loaded" after each load or reload reaches MainActivity; repeats are
            // ignored until reloadWebview clears the flag.
            if (!pageLoaded) {
                pageLoaded = true;
                mainActivity.onWebviewLoaded();
            }
        } else if (command.equals("setTester")) {
            String rawBool = args.get(1);
            // Only "1" turns on tester mode; any other value turns it off.
            boolean tester = "1".equals(rawBool);
            AppUtils.setTester(context, tester);
        } else if (command.equals("getConnection")) {
            String connection = AppUtils.getConnectionType(context);
            response = connection;
        }  else if (command.equals("msg")) {
            // Sends the text back into the page as fromApp('msg', text). It is escaped so quotes
            // and newlines cannot end the JavaScript string early. This call already runs on the
            // UI thread, so it uses the WebView directly.
            String msg = String.format("javascript:if (window.sys) window.sys.fromApp('msg', '%s')", escapeJsString(args.get(1)));
            webView.evaluateJavascript(msg, null);
        }  else if (command.equals("screenShown")) {
            // The current screen is recorded at once, and the overlay is hidden on the main looper
            // after a 100 ms delay.
            mainActivity.setCurrentScreen(args.get(1));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    mainActivity.hideFragmentOverlay();
                }
            }, 100L);
        } else if (command.equals("trackEvent")) {
            // The parameter at index 2 and the JSON at index 3 are optional. Invalid JSON is
            // printed, and the event is still logged with a null JSON object.
            int count = args.size();
            String event = args.get(1);
            String param = count <= 2 ? null : args.get(2);
            String js = count <= 3 ? null : args.get(3);
            JSONObject json = null;
            if (js != null) {
                try {
                    json = new JSONObject(js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mainActivity.logAnalyticsEvent(event, param, json);
        } else if (command.equals("exit")) {
            // "exit" finishes the activity, while "moveToBack" only sends the task to the
            // background and keeps the activity alive.
            mainActivity.finish();
        } else if (command.equals("moveToBack")) {
            mainActivity.moveTaskToBack(true);
        } else if (command.equals("getAppVersion")) {
            response = AppUtils.getAppVersion(context);
        } else if (command.equals("openLink")) {
            // Opens the given URI with ACTION_VIEW in whatever app handles it; nothing happens
            // when no URL is given.
            if (args.size() > 1) {
                Uri uri = Uri.parse(args.get(1));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        } else if (command.equals("getLocation")) {
            // Sets a preference flag and starts high-accuracy location updates; the callback
            // receives only "", not a location.
            AppUtils.setBoolPref(context, "Cache Location for Webapp", true);
            LocationAlertManager locationAlertManager = LocationAlertManager.getInstance();
            locationAlertManager.startHighAccuracyService(context, "WebViewController");
        } else if (command.equals("sendLog")) {
            int maxBuff = 2000000;
            VivaLogUploadService.startUpload(getContext(), maxBuff, true);
        } else if (command.equals("refreshGeofences")) {
            if (Logger2.isLoggable(4)) {
                Logger2.getInstance().logFormat("Command received from web client: %s", command);
            }
            GeofenceManager.refreshRegions(context);
        } else if (command.equals("scanQrCode")) {
            // Saves the callback name and starts the scanner with request code 1. needsCallback
            // stays true, so the callback fires now with "" and again from handleActivityResult
            // with the scanned value.
            gatewayCallback = name;
            AppUtils.logDebug("scanGatewayQr called with callback: "+name);
            Intent intent = new Intent(context, BarcodeCaptureActivity.class);
            mainActivity.startActivityForResult(intent, 1);
        } else if (command.equals("openWebView")) {
            // Uses request code 2 and clears needsCallback, so the callback fires only with the
            // result. Without a URL, nothing is launched and the callback gets "".
            if (args.size() > 1) {
                webViewCallback = name;
                String urlToOpen = args.get(1);
                AppUtils.logDebug("openWebView "+urlToOpen);
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", urlToOpen);
                mainActivity.startActivityForResult(intent, 2);
                needsCallback = false;
            }
        } else if (command.equals("showTabBar")) {
            BottomNavigationController.instance.setVisible2(true);
        } else if (command.equals("hideTabBar")) {
            BottomNavigationController.instance.setVisible2(false);
        } else if (command.equals("doorSensorReport")) {
            SecurityCommunicator.reportReceived(SecurityCommunicator.ReportType.DOOR_SENSOR);
        } else if (command.equals("lockReport")) {
            SecurityCommunicator.reportReceived(SecurityCommunicator.ReportType.LOCK);
        } else if (command.equals("updateZone") || command.equals("updateTemp")) {
            mainActivity.onPermissionResultReceived(ThermoBridge.ThermoReportType.THERMO);
        } else if (command.equals("updateState")) {
            mainActivity.onPermissionResultReceived(MqttCommandSender.ControlReportType.CONTROL_STATE);
        } else if (command.equals("updateDevice")) {
            mainActivity.onPermissionResultReceived(MqttCommandSender.ControlReportType.CONTROL_DEVICE);
        } else if (command.equals("enableThermoData")) {
            mainActivity.refreshThermostat();
        } else if (command.equals("showThermostat")) {
            // Enable bottom nav bar if device is a tablet
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                mainActivity.setControlsEnabled(true);
            }
        } else if (command.equals("hideThermostat")) {
            // Disable bottom nav bar if device is a tablet
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                mainActivity.setControlsEnabled(false);
            }
        } else if (command.equals("enterFullScreen")) {
            // Disable bottom nav bar if device is a tablet
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                mainActivity.setControlsEnabled(false);
                BottomNavigationController.instance.setVisible2(false);
            }
        } else if (command.equals("exitFullScreen")) {
            // Re-enable bottom nav bar if device is a tablet
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                mainActivity.setControlsEnabled(true);
                BottomNavigationController.instance.setVisible2(true);
            }
        } else if (command.equals("dataUpdated")) {
            // After the refresh, if the "switchedGtws" flag is set, device and state reports are
            // requested again and the flag is cleared, so this happens once per gateway switch.
            MainActivity.getInstance2().resetAndRefresh();
            SharedPreferences GatewaySwitched = context.getSharedPreferences("GatewaySwitched", Context.MODE_PRIVATE);
            if (Boolean.valueOf(GatewaySwitched.getBoolean("switchedGtws", false))) {
                mainActivity.onPermissionResultReceived(MqttCommandSender.ControlReportType.CONTROL_DEVICE);
                mainActivity.onPermissionResultReceived(MqttCommandSender.ControlReportType.CONTROL_STATE);
                GatewaySwitched.edit().putBoolean("switchedGtws", false).apply();
            }
        } else if (command.equals("dialogShowing")) {
            // Tablets leave the security and controls tabs, phones leave the temperature and
            // controls tabs; both layouts then close the drawer and show the tab bar overlay.
            if (LayoutConfig.factory.getLayoutType(context) == LayoutConfig.LayoutType.TABLET) {
                // In tablet layout switch to STATUS tab if current tab is SECURITY or CONTROLS
                if (mainActivity.getSelectedNavItem() == R.id.security_item
                        || mainActivity.getSelectedNavItem() == R.id.controls_item) {
                    mainActivity.resetNavigation();
                    mainActivity.selectTab(BottomNavigationController.Tab.STATUS);
                }
            } else // In phone layout switch to STATUS tab if current tab is CONTROLS or TEMPERATURE
                if (mainActivity.getSelectedNavItem() == R.id.temperature_item
                            || mainActivity.getSelectedNavItem() == R.id.controls_item) {
                        mainActivity.resetNavigation();
                        mainActivity.selectTab(BottomNavigationController.Tab.STATUS);
            }
            mainActivity.closeDrawer();
            mainActivity.onDialogShowing();
            mainActivity.showTabBarOverlay();
        } else if (command.equals("dialogDismissed")) {
            // Removes the overlay that "dialogShowing" added and refreshes the tab bar.
            mainActivity.hideTabBarOverlay();
            mainActivity.refreshTabBar();
        } else if (command.equals("alarmStatusChanged")) {
            mainActivity.onSecurityModeReceived(args.get(1));
        } else if (command.equals("alarmBreached")) {
            mainActivity.onSecurityFlagChanged(args.get(1));
        } else if (command.equals("showCriticalNotificationPopup")) {
            // With arguments, expects six values at indexes 1 to 6; Boolean.parseBoolean gives
            // false for anything other than "true". With no arguments, it hides the downgraded
            // dialog instead.
            if (args.size() > 1) {
                String message = args.get(1);
                String imageUrl = args.get(2);
                String options = args.get(3);
                Boolean global = Boolean.parseBoolean(args.get(4));
                Boolean ssid_list = Boolean.parseBoolean(args.get(5));
                String titleKey = args.get(6);

                mainActivity.showCriticalNotification( message, imageUrl, options, global, ssid_list ,titleKey);
            } else {
                mainActivity.hideDowngradedDialog( true);
            }
        } else if (command.equals("hideCriticalNotificationPopup")) {
            mainActivity.hideCriticalNotificationDialog();
        } else if (command.equals("showAccountsRemovedScreen")) {
            Intent intent = new Intent(context, ProfileRemovedActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("openDeviceScreen")) {
            Intent intent = new Intent(context, DevicesActivity.class);
            // "openDeviceScreen" and "openAddDevices" open the same activity and differ only in
            // the "Install" extra.
            intent.putExtra("Install", false);
            mainActivity.startActivity(intent);
        } else if (command.equals("openAddDevices")) {
            Intent intent = new Intent(context, DevicesActivity.class);
            intent.putExtra("Install", true);
            mainActivity.startActivity(intent);
        } else if (command.equals("openZTEOptions")) {
            Intent intent = new Intent(context, OptionZTEActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("setDeviceLimit")) {
            if (args.size() > 1) {
                // The limit flag and the number are both saved as preferences; the number stays a
                // string.
                Boolean deviceLimitReached = Boolean.parseBoolean(args.get(1));
                String deviceLimitNumber = args.get(2);
                AppUtils.setBoolPref(context, "DeviceLimitReached", deviceLimitReached);
                AppUtils.setStringPref(context, "DeviceLimitNumber", deviceLimitNumber);
            }
        } else if (command.equals("oAuth")) {
            if (args.size() > 1) {
                // Saves the callback and the URL's "state" query parameter, which is null when the
                // URL has none. It then opens the URL in a Custom Tab. needsCallback is cleared,
                // so the page hears back only through request code 3 in handleActivityResult.
                oAuthCallback = name;
                String urlToOpen = args.get(1);
                AppUtils.logDebug("oAuth "+urlToOpen);
                Uri uri = Uri.parse(urlToOpen);
                AppUtils.setStringPref(context, "Netatmo Request State", uri.getQueryParameter("state"));
                CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
                // setFlags replaces any flags the builder set, then addFlags adds CLEAR_TOP and
                // NEW_TASK on top of NO_HISTORY.
                tabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                tabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                tabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tabsIntent.launchUrl(context, uri);
                needsCallback = false;
            }
        } else if (command.equals("loginSuccessful")) {
            // Saves "logged_in_previously" in the DevicePreferences file before the login event is
            // logged.
            SharedPreferences sharedPreferences = context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("logged_in_previously", true);
            editor.apply();
            mainActivity.logLoginEvent(true);
        } else if (command.equals("goToPreauthentication")) {
            Intent intent = new Intent(context, PreauthenticationActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("startMQTT")) {
            // MQTT starts only when the capability check allows it; otherwise the command does
            // nothing apart from the callback.
            if (Capabilities.checker.isMqttEnabled(context)) {
                    MqttManager.Companion.getInstance(MainActivity.getInstance2().getApplicationContext()).start2();
            }
        } else if (command.equals("setPartnerBrand")) {
         if (args.size() > 1) {
            AppUtils.setStringPref(context, "PartnerBrand", args.get(1));
            }
        } else if (command.equals("updateBottomBarNotification")) {
            if(args.size() > 1) {
                // Integer.parseInt throws when the argument is not a whole number.
                mainActivity.setNavigationItem(Integer.parseInt(args.get(1)));
            }
        } else if (command.equals("showEnergyDataAuth")) {
            Intent intent = new Intent(context, EnergyDataLoginActivity.class);
            context.startActivity(intent);
        } else if (command.equals("openCalvaRia")) {
            Intent intent = new Intent(context, CalvaRiaActivity.class);

            // The five optional values are written to GatewayPrefs before the activity starts; the
            // activity starts even when they are missing.
            if (args.size() > 1) {
                boolean partnerRegistrationFlag = Boolean.parseBoolean(args.get(1));
                boolean external = Boolean.parseBoolean(args.get(2));
                String subscription = args.get(3);
                boolean showSubscription = Boolean.parseBoolean(args.get(4));
                String activePlanDescription = args.get(5);

                SharedPreferences sharedPreferences = context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("partnerRegistrationFlag", partnerRegistrationFlag);
                editor.putBoolean("external", external);
                editor.putString("subscription", subscription);
                editor.putBoolean("showSubscription", showSubscription);
                editor.putString("activePlanDescription", activePlanDescription);
                editor.apply();
            }
            mainActivity.startActivity(intent);
        } else if (command.equals("showEnergyDataDetail")) {
            // When no node address is given, an empty string is passed to the activity.
            String nodeAddress = args.size() > 1 ? args.get(1) : "";
            Intent intent = new Intent(context, EnergyDataActivity.class);
            intent.putExtra("nodeAddress", nodeAddress);
            mainActivity.startActivity(intent);
        } else if (command.equals("goToRulesEngine")) {
            Intent intent = new Intent(context, RulesEngineActivity.class);
            intent.putExtra("Install", false);
            mainActivity.startActivity(intent);
        } else if (command.equals("saveInfoUser")) {
            // Saves the gateway id, customer id, gateway serial, email and VPN flag from indexes 1
            // to 5, then tells MainActivity the drawer is ready.
            if (args.size() > 1) {
                String gatewayId = args.get(1);
                Logger2.getInstance().log("saveGatewayID: " + gatewayId);
                AppUtils.setStringPref(context, "GatewayId", gatewayId);

                String customerID = args.get(2);
                Logger2.getInstance().log("saveCustomerID: " + customerID);
                AppUtils.setStringPref(context, "CustomerId", customerID);

                String gatewaySerial = args.get(3);
                Logger2.getInstance().log("saveGatewaySerial: " + gatewaySerial);
                AppUtils.setStringPref(context, "gatewaySerial", gatewaySerial);

                String userEmail = args.get(4);
                Logger2.getInstance().log("email: " + userEmail);
                AppUtils.setStringPref(context, "userEmail", userEmail);

                // Boolean.valueOf on a string is true only for "true", ignoring case.
                Boolean hasVPNCapabilities = Boolean.valueOf(args.get(5));
                Logger2.getInstance().log("saveHasVpnCapabilities");
                AppUtils.setBoolPref(context,"HasVpnCapabilities", hasVPNCapabilities);

                mainActivity.setCrashlyticsKey("userEmail", userEmail);
                MainActivity.getInstance2().onDrawerReady();
            }
        } else if (command.equals("isAdminUser")) {
            if (args.size() > 1) {
                AppUtils.setBoolPref(context, "isAdminUser", Boolean.parseBoolean(args.get(1)));
            }
        } else if (command.equals("showGetSmartHomeScreen")) {
            // Defaults to false when the page leaves the argument out.
            boolean isSubscriptionActive = false;
            if (args.size() > 1) {
                isSubscriptionActive = Boolean.parseBoolean(args.get(1));
            }

            Intent intent = new Intent(context, GetSmartHomeScreenActivity.class);
            intent.putExtra("isSubscriptionActive", isSubscriptionActive);
            mainActivity.startActivity(intent);
        } else if (command.equals("showLgAssociationFlow")) {
            Intent intent = new Intent(context, LgAssociationActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("removeLGDevice")) {
            try {
                // Passes args.get(0), which is the callback name, and args.get(1) to LgRemover.
                // Any exception is printed, and the callback still fires with "".
                new LgRemover(context, args.get(0), args.get(1)).remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (command.equals("removeIpc")) {
            // The arguments are passed in reverse order: args[1] first, then args[0], which is the
            // callback name.
            IPCRepository.Companion.instance().unbindDevice(context, args.get(1), args.get(0));
        } else if (command.equals("showGarnorexIPCameraAssociationFlow")) {
            // The callback name is only logged here and is not saved anywhere.
            needsCallback = false;
            AppUtils.logDebug("LdsSdk binding:: calling wizard with callback function: " + name);
            Intent intent = new Intent(context, IPCAssociationActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("uploadLdsSnapshot")) {
            String json = args.get(1);
            // The camera is parsed from the JSON argument and its snapshot is uploaded
            // asynchronously; the callback fires with "" right away.
            CameraObject camera = IPCUtilsKt.parseCamera(json);
            IPCRepository.Companion.instance().asyncUploadSnapshot(context, camera);
        } else if (command.equals("userRole")) {
                if (args.size() > 1) {
                    AppUtils.setStringPref(context, "userRole", args.get(1));
                }
        } else if (command.equals("sendMqttMessage")) {
            // A converted message is stamped with the current time and a random reference, then
            // sent with the callback name so MqttManager can answer later. The immediate callback
            // is always suppressed. When MQTT is disabled, the message is dropped without a log.
            MqttMessage mqttMessage = mqttConverter.convert(args.get(1));
            if (mqttMessage != null) {
                mqttMessage.setTime(System.currentTimeMillis());
                mqttMessage.setRandomReference();
                if (Capabilities.checker.isMqttEnabled(MainActivity.getInstance2().getApplicationContext())) {
                    MqttManager.Companion.getInstance(MainActivity.getInstance2().getApplicationContext())
                            .sendCallbackMessage(args.get(0), mqttMessage);
                }
            } else {
                if (Logger2.isLoggable(4)) {
                    Logger2.getInstance().log("WebViewController mqttMessage is null");
                }
            }
            needsCallback = false;
            response = "";
        } else if (command.equals("capabilities")) {
            // The raw capabilities string from the page is saved as it is.
            Capabilities.checker.saveCapabilities(MainActivity.getInstance2().getApplicationContext(), args.get(1));
        } else if (command.equals("getFileAsString")) {
            // The asset's text is returned through the callback and escaped there.
            String fileContent = AppUtils.readAsset(context, args.get(1));
            response = fileContent;
        } else if (command.equals("backToPreauthentication")) {
            Intent intent = new Intent(context, PreauthenticationActivity.class);
            mainActivity.startActivity(intent);
        } else if (command.equals("backToPreRegistration")) {
            // "backToPreRegistration" and "goToPartnerLogin" open the same screen as
            // "backToPreauthentication" but add a flag in a Bundle.
            Intent intent = new Intent(context, PreauthenticationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPreregistration", true);
            intent.putExtras(bundle);
            mainActivity.startActivity(intent);
        } else if (command.equals("goToPartnerLogin")) {
            Intent intent = new Intent(context, PreauthenticationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPartnerLogin", true);
            String partnerCustomerId = AppUtils.getPref(context, "CustomerId");
            // The saved customer id is added only when it is present and not empty.
            if (partnerCustomerId != null && !partnerCustomerId.isEmpty()) {
                bundle.putString("customerId", partnerCustomerId);
            }

            intent.putExtras(bundle);
            mainActivity.startActivity(intent);
        } else if (command.equals("switchToHomeTab") ) {
            // Selects the native home tab, then sends two fromApp messages so the web app goes
            // home and reloads its energy data.
            BottomNavigationController.instance.selectHome();
            evaluateScript("('app.goToHome')");
            evaluateScript("('reloadEnergyData')");
        } else if (command.equals("isGwSetupDone")) {
            if (args.size() > 1) {
                AppUtils.setBoolPref(context, "isGwSetupDone", Boolean.parseBoolean(args.get(1)));
            }
        } else if (command.equals("gatewayDisconnected")) {
            if ( args.size() > 1) {
                mainActivity.saveGatewayDisconnected(args.get(1));
            }
        } else if (command.equals("showEventLogs")) {
            MainActivity.getInstance2().showEventLog(true);
        } else if (command.equals("exitCameraConsent")) {
            MainActivity.getInstance2().setEventLogVisible(true, false);
        } else if (command.equals("dataUpdateStarted")) {
            // "dataUpdateStarted" and "dataUpdateComplete" set the same preference and the alarm
            // loading flag to opposite values, then refresh the controls.
            AppUtils.setBoolPref(context, "dataUpdateComplete", false);
            AlarmState.Companion.getInstance().setLoading(true);
            if  (mainActivity != null) {
                mainActivity.refreshControlOnUiThread();
            }
        } else if (command.equals("dataUpdateComplete")) {
            AppUtils.setBoolPref(context, "dataUpdateComplete", true);
            AlarmState.Companion.getInstance().setLoading(false);
            if  (mainActivity != null) {
                mainActivity.refreshControlOnUiThread();
            }
        } else if (command.equals("goToHomixCare")) {
            String customerId = "";
            String userId = "";
            String subPartner = "";
            // Nothing is launched unless the page sends the customer id, user id and sub-partner
            // at indexes 1 to 3.
            if (args.size() > 1) {
                customerId = args.get(1);
                userId = args.get(2);
                subPartner = args.get(3);
                Intent intent = new Intent(context, SubProductActivity.class);
                intent.putExtra("customerId", customerId);
                intent.putExtra("userId", userId);
                intent.putExtra("subPartner", subPartner);
                mainActivity.startActivity(intent);
            }
        } else {
            // Unknown commands are only logged; their callback still fires with "".
            AppUtils.logDebug("Unknown command: %s", command);
        }

        // Sends the response to window.<name>; branches that reply later, or never, clear
        // needsCallback.
        if (needsCallback) {
            runJavascriptCallback(name, response);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppUtils.logDebug("foreground load error: %s, code: %d, url: %s", description, errorCode, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Builds a JSON object such as {"deviceId":"d1","unlatch":true}, escapes it, and sends it as
     * the second fromApp argument after the UNLOCKED command string. A JSON error is printed and
     * nothing is sent.
     */
    public void sendUnlockCommand(String deviceId, Boolean unlatch) {
        try {
            String data = new JSONObject()
                    .put("deviceId", deviceId)
                    .put("unlatch", unlatch)
                    .toString();
            evaluateScript(String.format("('%s', '%s')", SecurityCommunicator.LockCommand.UNLOCKED.getCommand(), escapeJsString(data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches an active player to its landscape layout; resumeVideo switches it to portrait. Both
     * do nothing when no video is active.
     */
    public void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.setLandscapeLayout();
        }
    }

    public void resumeVideo() {
        if (videoPlayer != null) {
            videoPlayer.setPortraitLayout();
        }
    }

    /**
     * Clears the field after stopping, so a second call does nothing and hide or show become
     * no-ops.
     */
    public void stopVideo(boolean animate) {
        if (videoPlayer != null) {
            videoPlayer.stop(animate);
            videoPlayer = null;
        }
    }

    /**
     * The event name gets the "video." prefix; for example ("ended", null) becomes
     * fromApp('video.ended', '').
     */
    public void sendVideoEvent(String type, String data) {
        evaluateScript(String.format("('video.%s', '%s')", escapeJsString(type), data == null ? "" : escapeJsString(data)));
    }

    /**
     * Passes the results of activities launched by the commands above back to the page. Code 1 is
     * the scanner, code 2 is the in-app web view and code 3 answers "oAuth". Here a resultCode of
     * 0 counts as success; other codes are logged through ErrorCodes.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 0) {
                if (data != null) {
                    // Sends the scanned value to the callback saved by "scanQrCode".
                    BarcodeResult barcode = data.getParcelableExtra("Barcode");
                    String msg = barcode.getValue();
                    AppUtils.logDebug("qr: " + msg + " callback: " + gatewayCallback);
                    runJavascriptCallback(gatewayCallback, msg);
                } else {
                    AppUtils.logDebug("qr error: 2131952733");
                }
            } else {
                AppUtils.logDebug(ErrorCodes.getMessage(resultCode));
            }
        } else if (requestCode == 2) {
            if (resultCode == 0) {
                if (data != null) {
                    String json = data.getStringExtra("activityResult");
                    // The web view returns its result as Base64 text, which is decoded as UTF-8
                    // before it reaches the page. Request code 3 passes its result on without
                    // decoding.
                    byte[] decodedBytes = android.util.Base64.decode(json, Base64.DEFAULT);
                    String data64 = new String(decodedBytes, StandardCharsets.UTF_8);
                    runJavascriptCallback(webViewCallback, data64);
                }
            } else {
                AppUtils.logDebug(ErrorCodes.getMessage(resultCode));
            }
        } else if (requestCode == 3) {
            if (resultCode == 0) {
                if (data != null) {
                    String json = data.getStringExtra("activityResult");
                    runJavascriptCallback(oAuthCallback, json);
                }
            } else {
                AppUtils.logDebug(ErrorCodes.getMessage(resultCode));
            }
        } else if (requestCode == 1201) {
            // A matching 1201 result sends a forced disarm to the page with no callback.
            if (resultCode == 1201) {
                sendSecurityCommand(SecurityCommunicator.AlarmCommand.FORCE_DISARMED, null);
            }
        }
        else if (requestCode == 1401) {
            if (resultCode == 1401) {
                MainActivity mainActivity = MainActivity.getInstance2();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the downgraded dialog at once, then requests a device report five
                        // seconds later on the main looper.
                        mainActivity.hideDowngradedDialog(false);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> updateControlDevice(), 5000);

                    }

                    private void updateControlDevice() {
                        MainActivity.getInstance2().onPermissionResultReceived(MqttCommandSender.ControlReportType.CONTROL_DEVICE);
                    }
                });
            }
        }
        else if (webView != null) {
            AppUtils.logDebug("Unhandled activity result, request code %d", requestCode);
        }
    }

    /**
     * After this, getContext returns null, loadWebview does nothing, and script and callback calls
     * log a message instead of running.
     */
    public void destroyWebView() {
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Sets the user agent from the "foreground" auth header before loading and also saves it as a
     * preference. It always loads the bundled index.html page.
     */
    public void loadWebview() {
        Context context = getContext();
        if (context != null) {

            Logger2.getInstance().log("WebViewController:: loadWebview");

            String ua = AppUtils.getAuthHeader(context, "foreground");
            AppUtils.logDebug("ua: %s", ua);

            webView.getSettings().setUserAgentString(ua);
            AppUtils.setStringPref(context, "UserAgent", ua);

            String url = "file:///android_asset/web/index.html";
            webView.loadUrl(url);
        }
        else {
            if (Logger2.isLoggable(4)) {
                Logger2.getInstance().log("WebViewController:: Attempting to load webview with null context");
            }
        }
   }

    /**
     * Only sends the "android.logout" message to the page; the token argument is not used here.
     */
    public void logoutUser(String token) {
        if (Logger2.isLoggable(4)) {
            Logger2.getInstance().log("Logging out user");
        }

        evaluateScript("('android.logout')");
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, and onPause pauses
     * this one; resumeWebView undoes both.
     */
    public void pauseWebView() {
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
    }

    /**
     * tel: and mailto: links open the dialer and the mail app, and bundled asset URLs load in the
     * WebView. Every other URL is blocked by returning true, so for example an https link does
     * nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppUtils.logDebug("shouldOverrideUrlLoading:%s ", url);
        if (url.startsWith("tel:")) {
            openDialer(url);
            return true;
        }
        else if (url.startsWith("mailto:")) {
            openMailto(url);
            return true;
        } else if (url.startsWith("file:///android_asset/")) {

            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean shouldStartLoadWithRequest(String url) {
        MainActivity.getInstance2().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (url.startsWith("viva://")) {
                    // The greedy (.*) runs to the last ")" in the URL, so any parentheses inside
                    // the arguments stay in the argument text.
                    Pattern commandPattern = Pattern.compile("viva://([a-zA-Z]+)\\((.*)\\)");
                    Matcher matcher = commandPattern.matcher(url);
                    if (matcher.matches()) {
                        String command = matcher.group(1);
                        String args = matcher.group(2);
                        List<String> parsedArgs = new ArrayList<>();
                        Pattern patternArgs = Pattern.compile("'([^']*)'");
                        Matcher argMatcher = patternArgs.matcher(args);
                        // Text outside single quotes, such as the commas, is skipped; '' gives an
                        // empty argument.
                        while (argMatcher.find()) {
                            parsedArgs.add(argMatcher.group(1));
                        }
                        Context context = getContext();
                        // When the WebView has been destroyed, the command is dropped without a
                        // callback.
                        if (context != null)
                            handleCommand(context, command, parsedArgs);
                    }
                }
            }
        });
        return true;
    }

    public void reloadWebview() {
        AppUtils.logDebug("Reloading webview");

        // Clears the flag before loading, so the next "loaded" command notifies MainActivity
        // again.
        pageLoaded = false;
        loadWebview();
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * Does nothing for an empty callback name and turns a null value into "". For example,
     * callback "cb" with the value it's becomes javascript:window.cb('it\'s'). The script runs on
     * the UI thread; with no WebView, it is only logged.
     */
    public void runJavascriptCallback(String callback, String value) {
        if (!callback.equals("")) {
            if (value == null) {
                value = "";
            }
            // Escape the value so it cannot break out of the single-quoted JavaScript string
            String escaped = escapeJsString(value);
            final String script = "javascript:window." + callback + "('" + escaped + "')";
            MainActivity.getInstance2().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                    else {
                        if (Logger2.isLoggable(4)) {
                            Logger2.getInstance().log("Attempting to perform Javascript callback with null webview");
                        }
                    }
                }
            });
        }
    }

    public void sendLocation(double latitude, double longitude) {
        // Locale.US makes the decimal separator a dot, and %f gives six decimals: (52.1, 4.3)
        // becomes { "lat" : 52.100000, "long" : 4.300000 }.
        String location = String.format(Locale.US, "{ \"lat\" : %f, \"long\" : %f }", latitude, longitude);
        evaluateScript(String.format("('current.location', '%s')", location));
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled; a'b\c becomes a\'b\\c. Null becomes "".
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void setOverScrollMode(WebView webView) {
        // Turns off the overscroll effect at the WebView's edges.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void toggleMic(String which) {
        // Passes the page's argument to RecordingUploader unchanged.
        RecordingUploader.getInstance().toggle(which);
    }

    private void putRawResource(int resourceId, String resourceName) {
        // Stored name first, so the "sound" command can look up the id by name.
        rawResources.put(resourceName, resourceId);
    }

    public static WebViewController getInstance() {
        // Returns null until a controller has been constructed.
        return instance;
    }

    public void sendLockCommand(String deviceId) {
        // Sends the LOCKED command string with the escaped device id as its second argument.
        evaluateScript(String.format("('%s', '%s')", SecurityCommunicator.LockCommand.LOCKED.getCommand(), escapeJsString(deviceId)));
    }

    public void stopVideoIfRunning() {
        // Stops without animation; does nothing when no video is active.
        stopVideo(false);
    }

    public void switchTab(String tab) {
        // The tab name is escaped and sent as fromApp('main.switchtab', name).
        evaluateScript(String.format("('main.switchtab', '%s')", escapeJsString(tab)));
    }

    public void goBack() {
        evaluateScript("('android.back')");
    }

    /**
     * The script is only the argument list in parentheses; for example "('android.back')" runs
     * window.sys.fromApp('android.back') if window.sys exists.
     */
    public void evaluateScript(String script) {
        evaluateWithCallback(script, null);
    }

    /**
     * Posts to the UI thread because WebView calls must run there. The if (window.sys) guard means
     * nothing runs until the web app has defined sys. A non-null callback receives the JavaScript
     * result as a JSON-encoded string.
     */
    public void evaluateWithCallback(String script, ValueCallback<String> callback) {
        MainActivity.getInstance2().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (webView != null) {
                    final String sc = "javascript:if (window.sys) window.sys.fromApp" + script;
                    webView.evaluateJavascript(sc, callback);
                }
                else {
                    if (Logger2.isLoggable(4)) {
                        Logger2.getInstance().log("Attempting to load Javascript command with null webview");
                    }
                }
            }
        });
    }

    /**
     * isAlarmInstalled, getAlarmStatus and getLocks only differ in the message name; the page's
     * answer arrives through the callback.
     */
    public void isAlarmInstalled(ValueCallback<String> callback) {
        evaluateWithCallback("('main.isAlarmInstalled')", callback);
    }

    public void getAlarmStatus (ValueCallback<String> callback) {
        evaluateWithCallback("('main.getAlarmStatus')", callback);
    }

    public void getLocks(ValueCallback<String> callback) {
        evaluateWithCallback("('main.getLocks')", callback);
    }

    public void reactivate() {
        // Sends the "app.reactivate" message with no callback.
        evaluateScript("('app.reactivate')");
    }

    public void sendSecurityCommand(SecurityCommunicator.AlarmCommand command, ValueCallback<String> callback) {
        // The command string is placed between quotes without escaping, so it is used as the only
        // fromApp argument.
        evaluateWithCallback("('" + command.getCommand() + "')", callback);
    }
}
