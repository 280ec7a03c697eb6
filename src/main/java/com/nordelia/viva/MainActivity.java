package com.nordelia.viva;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import app.thermostat.ui.ClimateSettingsFragment;
import app.thermostat.ui.ThermostatViewModel;
import com.nordelia.viva.thermostat.ui.ThermostatFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.bottompopup.BottomPopupFragment;
import app.bridge.DowngradeDialogFragment;
import app.mqtt.commands.MqttCommandSender;
import com.nordelia.viva.events.EventLogFragment;
import com.nordelia.viva.ipc.OtaService;
import com.nordelia.viva.events.EventLogState;
import com.nordelia.viva.main.TokenManager;
import com.nordelia.viva.network.NetworkManagerService;
import com.nordelia.viva.socket.SocketManager;
import com.nordelia.viva.security.AlarmState;
import com.nordelia.viva.security.AlarmState2;
import com.nordelia.viva.security.SecurityDrawerFragment;
import com.nordelia.viva.security.repository.NeosuranceRepository;
import com.nordelia.viva.security.repository.OnBoardingBody;
import com.nordelia.viva.security.CriticalNotificationDialogFragment;
import com.nordelia.viva.security.NsWebViewActivity;
import com.nordelia.viva.security.SecurityCommunicator;
import app.bottompopup.ColorPickerFragment;
import app.layout.LayoutConfig;
import app.util.AppUtils;
import com.nordelia.viva.control.ui.ControlFragment;
import app.web.bridge.WebViewController;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import logging.Logger2;

/**
 * The main screen: the web app in a VivaWebview, answered through WebViewController, with the tab
 * bar and the bottom drawers over it.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationController.OnTabInteractionListener,
        ControlFragment.OnFragmentInteractionListener {
    private static MainActivity instance;

    private WebViewController webViewController;
    private BottomNavigationController bottomNavigationController;
    private DrawerCompartmentView drawerCompartmentView;
    private boolean webviewLoaded = false;
    private String currentTag;
    private String currentScreen;
    private String secureFlag = "";
    private boolean controlRoomsRead;

    public static MainActivity getInstance() {
        return instance;
    }

    public static MainActivity getInstance2() {
        return instance;
    }

    public static MainActivity getInstance2null() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Logger2.getInstance().init(this);
        // A phone's screen is held in portrait, as a video's stop holds it; a playing video lets it turn.
        if (LayoutConfig.factory.resolveType(getApplicationContext()) == LayoutConfig.LayoutType.STANDARD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        bottomNavigationController = new BottomNavigationController(this, findViewById(R.id.navigation_layout));
        drawerCompartmentView = findViewById(R.id.drawer_compartment);
        webViewController = new WebViewController(findViewById(R.id.webview));
        webViewController.loadWebview();
        // The control tab's fragment is held from the start, hidden until its tab is chosen: MQTT reaches it whatever tab is open.
        if (getSupportFragmentManager().findFragmentByTag(ControlFragment.getFragmentTag()) == null) {
            ControlFragment control = new ControlFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, control, ControlFragment.getFragmentTag()).hide(control).commitNow();
        }
        startService(new Intent(this, NetworkManagerService.class));
        // The routine check for new camera firmware, run by Android once a day.
        getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(OtaService.JOB_ID, new ComponentName(this, OtaService.class))
                .setPeriodic(TimeUnit.DAYS.toMillis(1)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        webViewController.pauseWebView();
        stopService(new Intent(this, SocketManager.class));
    }

    /** Back in front, the page resumes and a signed-in session's token is refreshed when it is due. */
    @Override
    protected void onResume() {
        super.onResume();
        webViewController.resumeWebView();
        if (getToken() != null) {
            startService(new Intent(this, TokenManager.class));
            startService(new Intent(this, SocketManager.class));
        }
    }

    @Override
    protected void onDestroy() {
        webViewController.destroyWebView();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A turn of the phone is taken here, not by a new screen: the playing video takes the display in landscape, its place in portrait. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            webViewController.pauseVideo();
        } else {
            webViewController.resumeVideo();
        }
    }

    @Override
    public void onBackPressed() {
        webViewController.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webViewController.handleActivityResult(requestCode, resultCode, data);
    }

    // The session

    public String getToken() {
        return AppUtils.getAppToken(this);
    }

    public void saveToken(String token) {
        AppUtils.setAppToken(this, token);
    }

    public boolean isWebviewLoaded() {
        return webviewLoaded;
    }

    public void onWebviewLoaded() {
        webviewLoaded = true;
        bottomNavigationController.setVisible2(true);
    }

    /** Clears the token and tells the page, which shows its login; with reload the page starts again. */
    public void logout(boolean reload) {
        String token = getToken();
        AppUtils.clearAppToken(this);
        runOnUiThread(() -> {
            webViewController.logoutUser(token);
            if (reload) {
                webViewController.reloadWebview();
            }
        });
    }

    public void logoutMissingToken() {
        logout(true);
    }

    public void setDevMode(boolean devMode) {
        putWebConfig(this, "dev", devMode ? "1" : "0");
    }

    /** The page's own settings, kept as "web.<key>" preferences. */
    public String getWebConfig(Context context, String key) {
        return AppUtils.getPref(context, "web." + key);
    }

    public void putWebConfig(Context context, String key, String value) {
        AppUtils.setStringPref(context, "web." + key, value);
    }

    // The endpoints that the page sets through setEndpoints

    public String getApiEndpoint() {
        return AppUtils.getPref(this, "endpoint.api");
    }

    public String getLambdaApiEndpoint() {
        if ("1".equals(getWebConfig(this, "dev")) && AppUtils.hasPref(this, "lambda.endpoint.api.dev")) {
            return AppUtils.getPref(this, "lambda.endpoint.api.dev");
        }
        return AppUtils.getPref(this, "lambda.endpoint.api");
    }

    public String getLdsCloudApiEndpoint() {
        return AppUtils.getPref(this, "lds.cloud.endpoint.api");
    }

    public String getAppUid() {
        return AppUtils.getDeviceId(this);
    }

    // Questions to the page, answered through a callback

    public void requestWebValue(Function1<String, Unit> callback) {
        webViewController.isAlarmInstalled(callback::invoke);
    }

    public void requestWebValueAlt(Function1<String, Unit> callback) {
        webViewController.getLocks(callback::invoke);
    }

    public void requestWebCallback(Function1<String, Unit> callback) {
        webViewController.getAlarmStatus(callback::invoke);
    }

    public void requestWebString(Function1<String, Unit> callback) {
        webViewController.evaluateWithCallback("('main.getWarnings')", callback::invoke);
    }

    // Analytics: kept in the log, as no analytics service runs here

    public void setCurrentTag(String tag) {
        currentTag = tag;
    }

    public void setCurrentScreen(String screen) {
        currentScreen = screen;
        Logger2.getInstance().log("Screen shown: %s", screen);
    }

    public void logAnalyticsEvent(String event, String param, JSONObject json) {
        Logger2.getInstance().log("Event: %s %s %s", event, param, json);
    }

    public void logLoginEvent(boolean success) {
        Logger2.getInstance().log("Login event, success: %s", success);
    }

    public void setCrashlyticsKey(String key, String value) {
        Logger2.getInstance().log("Key %s = %s", key, value);
    }

    // The tab bar, drawers and controls

    public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void setBottomNavigationVisible(boolean visible) {
        bottomNavigationController.setVisible2(visible);
    }

    /** The control and climate tabs are native; the others are the page's. */
    @Override
    public boolean onTabSelected(BottomNavigationController.Tab tab) {
        View container = findViewById(R.id.main_fragment_container);
        if (tab == BottomNavigationController.Tab.CONTROL) {
            showNativeTab(ControlFragment.getFragmentTag(), ThermostatFragment.TAG);
            container.setVisibility(View.VISIBLE);
        } else if (tab == BottomNavigationController.Tab.SECURITY) {
            // the security tab opens its drawer over the tab shown, which stays selected
            drawerCompartmentView.showFragmentWithArgs(SecurityDrawerFragment.class.getSimpleName(), new Bundle(), securityActions);
            return false;
        } else if (tab == BottomNavigationController.Tab.THERMO) {
            showNativeTab(ThermostatFragment.TAG, ControlFragment.getFragmentTag());
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
            webViewController.switchTab(tab.getTabName());
        }
        return true;
    }

    /** Shows the native tab's fragment, made the first time, over the other native tab's. */
    private void showNativeTab(String tag, String otherTag) {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment shown = fragments.findFragmentByTag(tag);
        Fragment other = fragments.findFragmentByTag(otherTag);
        FragmentTransaction transaction = fragments.beginTransaction();
        if (other != null) {
            transaction.hide(other);
        }
        if (shown == null) {
            Fragment tab = tag.equals(ThermostatFragment.TAG) ? new ThermostatFragment() : new ControlFragment();
            transaction.add(R.id.main_fragment_container, tab, tag);
        } else {
            transaction.show(shown);
        }
        transaction.commitNow();
        // the control tab, made hidden at the start, reads its title and (the first time it shows) the page's rooms when it is opened
        if (shown instanceof ControlFragment) {
            ((ControlFragment) shown).updateTitle();
            if (!controlRoomsRead) onViewReady();
        }
    }

    public boolean selectTab(BottomNavigationController.Tab tab) {
        return onTabSelected(tab);
    }

    public int getSelectedNavItem() {
        return bottomNavigationController.getSelectedItemId();
    }

    public void resetNavigation() {
        bottomNavigationController.selectHome();
    }

    /** The settings tab's badge: the number of notifications waiting there. */
    public void setNavigationItem(int badge) {
        if (badge > 0) {
            bottomNavigationController.showSettingsBadge(badge, this);
        } else {
            bottomNavigationController.removeSettingsBadge();
        }
    }

    public void refreshTabBar() {
        bottomNavigationController.setVisible2(webviewLoaded);
    }

    public void showTabBarOverlay() {
        findViewById(R.id.navigation_container).setVisibility(View.VISIBLE);
    }

    public void hideTabBarOverlay() {
        findViewById(R.id.navigation_container).setVisibility(View.GONE);
    }

    public void hideFragmentOverlay() {
        findViewById(R.id.main_fragment_container).setVisibility(View.GONE);
    }

    public void onDialogShowing() {
        closeDrawer();
    }

    public void closeDrawer() {
        drawerCompartmentView.hide();
    }

    /** The drawers that the control tab opens wait, closed, in the drawer compartment. */
    public void onDrawerReady() {
        drawerCompartmentView.setVisibility(View.VISIBLE);
        drawerCompartmentView.showFragmentInPreferredContainer(new ColorPickerFragment(), ColorPickerFragment.class.getSimpleName());
        drawerCompartmentView.showFragmentInPreferredContainer(new BottomPopupFragment(), BottomPopupFragment.class.getSimpleName());
        drawerCompartmentView.showFragmentInPreferredContainer(new ClimateSettingsFragment(), ClimateSettingsFragment.class.getSimpleName());
        drawerCompartmentView.showFragmentInDrawer(new SecurityDrawerFragment(), SecurityDrawerFragment.class.getSimpleName());
    }

    // The control tab

    /** The control tab's views are in place: it loads the page's rooms, then their states. */
    @Override
    public void onViewReady() {
        if (!ControlFragment.instance.isHidden()) {
            controlRoomsRead = true;
            ControlFragment.instance.updateDataWhenViewLoaded();
        }
    }

    public void openColorPicker(Bundle args, DeviceActions listener) {
        drawerCompartmentView.showFragmentWithArgs(ColorPickerFragment.class.getSimpleName(), args, listener);
    }

    public void openControlAdd(DeviceActions listener) {
        drawerCompartmentView.showFragmentWithArgs(BottomPopupFragment.class.getSimpleName(), new Bundle(), listener);
    }

    /** The page's states, read again into the control tab when it is showing. */
    public void refreshControlOnUiThread() {
        runOnUiThread(() -> {
            if (ControlFragment.instance != null && ControlFragment.instance.isAdded()) {
                ControlFragment.instance.refreshStatesFromWeb();
            }
        });
    }

    /** "true" while the alarm is breached: the controls then go through the page. */
    public String getSecureFlag() {
        return secureFlag;
    }

    public void onSecurityFlagChanged(String flag) {
        secureFlag = flag;
        AlarmState.getInstance().setAlarmActive("true".equals(flag));
    }

    /** A report from the page: the native part that shows it reads it again. */
    public void onPermissionResultReceived(Typed type) {
        if (type instanceof MqttCommandSender.ControlReportType) {
            runOnUiThread(() -> {
                if (ControlFragment.instance != null && ControlFragment.instance.isAdded()) {
                    ControlFragment.instance.onReportReceived(type.getType());
                }
            });
        } else if (type instanceof SecurityCommunicator.ReportType) {
            AlarmState.getInstance().observeAlarmState(this);
        } else {
            refreshThermostat();
        }
    }

    /** The climate tab reads the page's zones again when it is open. */
    public void refreshThermostat() {
        runOnUiThread(() -> {
            if (getSupportFragmentManager().findFragmentByTag(ThermostatFragment.TAG) != null) {
                new ViewModelProvider(this).get(ThermostatViewModel.class).requestWebThermoData(false, null, "0");
            }
        });
    }

    public void openClimateSettings(Bundle args, DeviceActions listener) {
        drawerCompartmentView.showFragmentWithArgs(ClimateSettingsFragment.class.getSimpleName(), args, listener);
    }

    /** The page's data changed: the alarm state is read again and the control tab refreshed. */
    public void resetAndRefresh() {
        AlarmState.Companion.reset();
        AlarmState.getInstance().observeAlarmState(this);
        refreshControlOnUiThread();
    }

    public void onSecurityModeReceived(String mode) {
        bottomNavigationController.updateSecurityIcon(this, AlarmState2.Companion.fromString(mode));
        AlarmState.getInstance().observeAlarmState(this);
    }

    /**
     * What the security drawer's cards ask for: the alarm armed, partly armed or disarmed and the locks moved
     * on the page (whose alarmStatusChanged then reads the state again), the insurance switched at the backend,
     * and the insurance portal's onboarding (the purchase card) or recharge.
     */
    private final DeviceActions securityActions = new DeviceActions() {
        @Override
        public void onDisconnect() {
            webViewController.sendSecurityCommand(SecurityCommunicator.AlarmCommand.ARMED, null);
        }

        @Override
        public void onConnect() {
            webViewController.sendSecurityCommand(SecurityCommunicator.AlarmCommand.DISARMED, null);
        }

        @Override
        public void onPause2() {
            webViewController.sendSecurityCommand(SecurityCommunicator.AlarmCommand.PARTIALLY_ARMED, null);
        }

        @Override
        public void setLockState(String lockId, boolean unlatch) {
            webViewController.sendUnlockCommand(lockId, unlatch);
        }

        @Override
        public void lockDevice(String lockId) {
            webViewController.sendLockCommand(lockId);
        }

        @Override
        public void setEnabled2(boolean enabled) {
            new NeosuranceRepository().setInsuranceFlagAsync(MainActivity.this, enabled);
        }

        @Override
        public void onRetry() {
            Intent intent = new Intent(MainActivity.this, NsWebViewActivity.class).putExtra("type", "onBoarding");
            OnBoardingBody user = AlarmState.getInstance().getUserInfo();
            if (user != null) {
                intent.putExtra(OnBoardingBody.EMAIL, user.getEmail()).putExtra(OnBoardingBody.LASTNAME, user.getLastname())
                        .putExtra(OnBoardingBody.FIRSTNAME, user.getFirstname()).putExtra(OnBoardingBody.UID, user.getHomixUid())
                        .putExtra(OnBoardingBody.ADDRESS, user.getAddress()).putExtra(OnBoardingBody.CITY, user.getCity())
                        .putExtra(OnBoardingBody.ZIPCODE, user.getZipCode());
            }
            startActivity(intent);
        }

        @Override
        public void onClose() {
            startActivity(new Intent(MainActivity.this, NsWebViewActivity.class).putExtra("type", "recharge"));
        }
    };

    public void saveGatewayDisconnected(String disconnected) {
        AppUtils.setStringPref(this, "gatewayDisconnected", disconnected);
    }

    public void setWebLocation(double latitude, double longitude) {
        webViewController.sendLocation(latitude, longitude);
    }

    /** Tells the person that the app keeps running in the foreground while a device is set up. */
    public void showForegroundInfo() {
        android.widget.Toast.makeText(this, R.string.foreground_info, android.widget.Toast.LENGTH_LONG).show();
    }

    // Screens over the page

    /** The event log: its entries are loaded again (the gateway's, the page's warnings, the insurance's) each time it opens. */
    public void showEventLog(boolean show) {
        if (show) EventLogState.Companion.instance().init(this);
        setEventLogVisible(show, true);
    }

    public void setEventLogVisible(boolean visible, boolean animate) {
        showOverlay(visible ? EventLogFragment.newInstance() : null, "EventLogFragment", animate);
    }

    public void openClaim(String activationUid, String videoUrl) {
        Intent intent = new Intent(this, NsWebViewActivity.class).putExtra("type", "claim").putExtra("activationUid", activationUid);
        if (videoUrl != null) {
            intent.putExtra("video", new String[] {videoUrl});
        }
        startActivity(intent);
    }

    /**
     * The critical notification: its title (a string key), the message, and from the options (JSON)
     * the call button's text and number, whether turning the alarm off is offered and needs the password.
     */
    public void showCriticalNotification(String message, String imageUrl, String options, Boolean global, Boolean ssidList, String titleKey) {
        JSONObject opts;
        try {
            opts = new JSONObject(options == null ? "{}" : options);
        } catch (org.json.JSONException e) {
            opts = new JSONObject();
        }
        CriticalNotificationDialogFragment fragment = new CriticalNotificationDialogFragment();
        showOverlay(fragment, CriticalNotificationDialogFragment.getLogTag(), false);
        int title = getResources().getIdentifier(titleKey, "string", getPackageName());
        fragment.showContent(title != 0 ? getString(title) : titleKey, message, opts.optString("callButtonText"),
                opts.optBoolean("needsAuth"), opts.optBoolean("shouldTurnOffAlarm"), opts.optString("emergencyPhoneNumber"));
    }

    public void hideCriticalNotificationDialog() {
        showOverlay(null, CriticalNotificationDialogFragment.getLogTag(), false);
    }

    /** The plan-downgrade notice: shown when the page asks for a popup without content, taken away once devices were removed. */
    public void hideDowngradedDialog(boolean visible) {
        showOverlay(visible ? new DowngradeDialogFragment() : null, DowngradeDialogFragment.tagName(), false);
    }

    /** Puts the fragment over the page under its tag, or with null removes the one there. */
    private void showOverlay(Fragment fragment, String tag, boolean animate) {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(tag);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if (shown != null) {
            transaction.remove(shown);
        }
        if (fragment != null) {
            transaction.add(R.id.overlay_container, fragment, tag);
        }
        transaction.commitNow();
        findViewById(R.id.overlay_container).setVisibility(getSupportFragmentManager().findFragmentById(R.id.overlay_container) != null ? View.VISIBLE : View.GONE);
    }
}
