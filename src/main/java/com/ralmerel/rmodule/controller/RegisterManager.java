/*
 * Runs appliance onboarding as one process-wide instance. requestUserProfile fetches the server
 * time, signs a profile request, registers the client and asks for a certificate OTP. Only that
 * last step's success sets initialized, which the registration steps check first. Registration
 * scans for the appliance's access point and sends it PluginNetwork requests keyed by short
 * function codes for product info, cert or device info, the home AP and release. It then rebinds
 * Wi-Fi and polls the server before registering the device. Module replies reach mainCallback,
 * which forwards progress and errors to the IRegisterListener, while three Timers and several
 * flags stop late retries.
 */
package com.ralmerel.rmodule.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import callback.CommonResultListener;
import app.listener.LogListener;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ralmerel.rmodule.iface.IRegisterListener;
import com.ralmerel.rmodule.login.callback.IResponseComplete;
import com.ralmerel.rmodule.login.model.DatetimeResponse;
import com.ralmerel.rmodule.login.model.ProfileResponse;
import com.ralmerel.rmodule.model.ApInfo;
import com.ralmerel.rmodule.model.ConnectionInfo;
import com.ralmerel.rmodule.model.DataSet;
import com.ralmerel.rmodule.model.ResultDataSet;
import com.ralmerel.rmodule.model.User;
import com.ralmerel.rmodule.thinqModule.share.model.CertificateOTP;
import com.ralmerel.rmodule.thinqModule.share.model.CommonResult;
import com.ralmerel.rmodule.thinqModule.share.model.GateWayUri;
import com.ralmerel.rmodule.thinqModule.share.model.ProductInfoAE;
import com.ralmerel.rmodule.thinqModule.share.model.ProductInfoT2;
import com.ralmerel.rmodule.thinqModule.share.model.RegisterClientResult;
import com.ralmerel.rmodule.thinqModule.share.model.RegisterDeviceItem;
import com.ralmerel.rmodule.thinqModule.share.model.ResultType;
import com.ralmerel.rmodule.thinqModule.share.network.NetworkModule;
import com.ralmerel.rmodule.thinqModule.share.network.NetworkUtils;
import com.ralmerel.rmodule.thinqModule.share.network.RegisterUtils;
import com.ralmerel.rmodule.thinqModule.share.network.RouteApi;
import com.ralmerel.rmodule.thinqModule.share.network.Utils;
import com.ralmerel.rmodule.thinqModule.share.repository.ServerModeRepository;

import app.config.BackendConfig;
import app.config.LoadedBackendConfig;

import dashboard.DashboardClient;

import app.device.PluginNetwork;
import app.device.WifiScanner;

import io.reactivex.disposables.Disposable;

import gateway.GatewayClient;
import option.TriggerOption;

import handler.ApScanningTimeoutTask;
import handler.AppConfigurationCallback;
import handler.CertificateOtpCallback;
import handler.ModemCommunicationTimeoutTask;
import handler.ProfileCallback;
import handler.ServerConnectingTimeoutTask;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import logging.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.registration.ApiCommand;
import app.registration.CertRegisterStep;
import app.registration.DeviceRegisterStep;
import app.registration.ErrorCode;
import app.registration.TimeoutCode;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.reactivex.schedulers.Schedulers;

import app.repository.PrefsManager;

import util.ApInfoAdapter;
import util.ApInfoT2Adapter;
import util.ResponseParser;

import app.util.AppUtils;
import app.wifi.WifiUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterManager {
    /**
     * Several region keys fold into one value. The map is unmodifiable, so a put at runtime throws
     * UnsupportedOperationException.
     */
    public static final Map<String, String> regionCodeMap = Collections.unmodifiableMap(new HashMap<String, String>(){{
        // Worked lookups: NH, NP and NB give NB; NA and NO give NA; NS and NT give NS. A key
        // outside these seven, such as NX, makes get return null.
        put("NH", "NB");
        put("NP", "NB");
        put("NB", "NB");
        put("NA", "NA");
        put("NO", "NA");
        put("NS", "NS");
        put("NT", "NS");
    }});

    private static final String TAG = "RegisterManager";
    /**
     * Holds the instance that getInstance creates lazily. Being a public static field, it can also
     * be assigned directly, which skips the synchronized creation path.
     */
    public static RegisterManager instance;

    /**
     * Receives every progress, log and error report. Many methods call it without a null check, so
     * setListenerRegisterClient must run before any step starts.
     */
    public IRegisterListener listener;
    /**
     * getInstance passes the application context, so the long-lived instance never keeps an
     * activity alive.
     */
    public Context context;
    public DataSet dataSet;

    /**
     * Its logger field decides where module callbacks go: mainCallback while a run is active, and
     * emptyCallback after stopRegistrationFinish2. Its connection field holds the latest stored
     * module request so that teardown can reach it.
     */
    public WifiScanner pluginNetwork;
    public PrefsManager configStore;
    /**
     * Set by stopRegistration and on arrival of the module's AP list. While it is true,
     * retryByFunctionType drops retries for codes 1, 6, 2 and 5, and restartApScan does nothing.
     * In this class only initializeThinQ clears it again.
     */
    public boolean interrupted = false;
    /**
     * Becomes true only in a successful onInitializeThinQResult and is reset by initializeThinQ.
     * While it is false, initializeRegistration, deleteProduct, getApList, registerProduct and
     * registerProduct2Server report SKIP_PREVIOUS_STEP and stop.
     */
    public boolean initialized;
    public boolean cancelSetup = false;

    public String empToken;
    /**
     * Cleared whenever a scan timer starts or the module's AP list arrives, and written through
     * setApScanTimedOut. While it is true, the modem AP-list request, the rescans and the code-5
     * retries are skipped.
     */
    public boolean apScanTimedOut;
    /**
     * While it is true, scheduleNetworkRetry stops the server polling loop.
     * startServerConnectingTimer clears it, and setServerConnectStopped lets callback code set it.
     */
    public boolean serverConnectStopped = false;
    /**
     * While it is true, replies for product info, cert info and AP info are ignored and their
     * retries are dropped. registerProduct clears it each time it arms the modem timer.
     */
    public boolean modemCommTimedOut = false;
    public String deviceType;
    public String typeCode;
    public String clientId;
    public String certificateKey;
    public String origin;
    public String appPass;
    public String aliasPrefix;
    public String packageName;
    public String apiKey;

    public String oauthToken;
    public String pendingSsid;
    public String productName;
    public User user;

    /**
     * Counts reconnect attempts made for function code 8 in retryByFunctionType.
     */
    public int retryCount = 0;

    /**
     * Subscription for the datetime fetch. stopRegistration disposes it, so a result that arrives
     * late does not continue the login chain.
     */
    public Disposable disposable;

    /**
     * Each phase creates a new Timer instead of reusing one, because a cancelled java.util.Timer
     * rejects any new schedule. For the same reason the stop methods null the field after
     * cancelling.
     */
    public Timer modemTimer = null;
    public Timer scanTimer = null;
    public Timer serverConnectTimer = null;
    public String deviceUuid;
    public ProductInfoT2 productInfoT2;
    public ProductInfoAE productInfoAE;
    public ApInfo apInfo;
    public ConnectionInfo connectionInfo;
    /**
     * Guard that lets the release handling run once per device connection. It covers the
     * modem-timer stop, the Wi-Fi rebind and the start of server polling, even when both a release
     * reply and a type-7 error arrive. startDeviceConnection clears it before each new request.
     */
    public boolean releaseDevFinished = false;
    public String serverUrl;

    /**
     * Each HTTP call in flight is kept here so that stopRegistration can cancel it.
     */
    public Call<ResponseBody> profileCall;
    public Call<ResponseBody> networkCheckCall;
    public Call<CertificateOTP> certOtpCall;
    public Call<GateWayUri> appConfigCall;

    /**
     * Installed as pluginNetwork's logger, so every module reply enters here. From here replies go
     * to the step methods and on to listener, mostly through the static helpers below.
     */
    public final LogListener mainCallback = new LogListener() {
        @Override
        public void onSetDeviceInfoFinished() {
            // This reply closes the device-info write from the non-T2 branch of registerProduct;
            // reading product info is the next step. The progress maximum is the enum size minus
            // one, so an enum of 6 constants reports a maximum of 5. The report goes out as soon
            // as getProductInfo has posted its request, not when that request finishes.
            if (connectionInfo != null) {
                getProductInfo(connectionInfo);
            }
            listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.SET_DEVICE_INFO.value);
        }

        @Override
        public void onRequestError(Object errorCode, short requestFunctionType) {
            RegisterManager.onErrorCallback(RegisterManager.this, errorCode, requestFunctionType);
        }

        @Override
        public void onResultReceived(String result) {
        }

        @Override
        public void onApListReceived(JSONArray apList) {
            RegisterManager.onApListCallback(RegisterManager.this, apList);
        }

        @Override
        public void onRetryRequested(short requestFunctionType) {
            RegisterManager.retryRequest(RegisterManager.this, requestFunctionType);
        }

        @Override
        public void onProductInfoReceived(JSONObject json) {
            RegisterManager.onProductInfoCallback(RegisterManager.this, json);
            // Progress is reported after the reply has been handled, on the step scale that
            // matches the module kind.
            if (connectionInfo != null) {
                if (connectionInfo.isT2()) {
                    listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.GET_PRODUCT_INFO.value);
                } else {
                    listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.GET_PRODUCT_INFO.value);
                }
            }
        }

        @Override
        public void onCancelSetupFinished() {
            RegisterManager.callStopRegistrationFinish(RegisterManager.this);
        }

        @Override
        public void onReleaseDevFinished(String result) {
            // Only the first release reply does the work; repeats, or a later type-7 error, skip
            // the rebind and the server timer.
            if (releaseDevFinished == false) {
                releaseDevFinished = true;
                Log.d(TAG, "#667 callbackReleaseDevFinished");

                // The order matters. The modem timeout is stopped first so it cannot fire during
                // handover. The process binding to the module's Wi-Fi is then dropped and Wi-Fi
                // reassociated so that traffic can reach the server. Only then does the 30 s
                // server window start, together with its polling.
                stopModemCommunicationTimer();

                // Every bindToWifiNetwork call in this class locks WifiUtils.class, so two
                // teardown paths cannot interleave their bind changes.
                synchronized (WifiUtils.class) {
                    WifiUtils.bindToWifiNetwork(context, false, null);
                }
                WifiUtils.reassociateWifi(context);

                listener.onLogReceived("releaseDev Finished!! :" + result);

                startServerConnectingTimer();
            }

            // For T2 the RELEASE_DEV step is reported on every reply, including repeats that the
            // guard above skipped.
            if (connectionInfo != null && connectionInfo.isT2()) {
                listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.RELEASE_DEV.value);
            }
        }

        @Override
        public void onApListFromModemReceived(String apListResult) {
            listener.onLogReceived("<font color='#0000ff'><b>onGetApListFromModemReceived : </b></font>" + apListResult);
            Log.d(TAG, "GetApListFromModemReceived: " + apListResult);

            // The list arrived before the 180 s deadline, so the scan timer is cancelled and its
            // flag cleared.
            stopScanningApTimer();
            apScanTimedOut = false;

            GsonBuilder gsonBuilder = new GsonBuilder();
            Object typeAdapter;
            // connectionInfo must be set at this point. searchConnectionInfoInApList assigns it
            // before requestApList sends the code-5 request that leads here.
            if (connectionInfo.isT2()) {
                typeAdapter = new ApInfoT2Adapter();
            } else {
                typeAdapter = new ApInfoAdapter();
            }
            gsonBuilder.registerTypeAdapter(ApInfo.class, typeAdapter);

            Gson gson = gsonBuilder.create();

            // Setting interrupted here means that any retry still queued for codes 1, 6, 2 or 5 is
            // dropped when its delay ends.
            interrupted = true;
            try {
                // Backslashes are doubled first so that a raw backslash inside an SSID survives as
                // a JSON escape. For example, the text a\b becomes a\\b, which Gson reads back as
                // a\b.
                ApInfo[] apInfoList = gson.fromJson(apListResult.replace("\\", "\\\\"), ApInfo[].class);
                // The array is written back through the same Gson, so the listener receives the
                // list in the shape defined by the registered adapter.
                listener.onGetApListCompleted(gson.toJson(apInfoList));
            } catch (Exception e) {
                // the AP list may also arrive as a Base64-encoded JSON array
                int index = apListResult.indexOf("W3");
                // Decoding starts at the first occurrence of that marker and runs to the end of
                // the text. A Base64 or Gson error thrown here is not caught and leaves this
                // handler. If the marker is missing, the listener gets nothing.
                if (index > -1) {
                    // Registered on the same builder, this later adapter takes precedence, so the
                    // decoded list is always read with ApInfoAdapter even for T2. It is still
                    // written out with the first Gson.
                    gsonBuilder.registerTypeAdapter(ApInfo.class, new ApInfoAdapter());
                    Gson decodedGson = gsonBuilder.create();

                    try {
                        String apListJson = new String(Base64.decode(apListResult.substring(index), Base64.DEFAULT), "UTF-8");
                        Log.d(TAG, "apListJson: " + apListJson);
                        apListJson = apListJson.replace("\\", "\\\\");

                        ApInfo[] apInfoList = decodedGson.fromJson(apListJson, ApInfo[].class);
                        listener.onGetApListCompleted(gson.toJson(apInfoList));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        }

        @Override
        public void onSetCertInfoResult(String result) {
            listener.onLogReceived("onSetCertInfoFinished!! result:" + result);
            // Replies that arrive after the modem deadline skip this check and only report
            // progress. The code 000 moves on to setApInfo with the AP that registerProduct
            // stored.
            if (!modemCommTimedOut) {
                String errorCode = Utils.parsingError(result);
                if ("000".equals(errorCode)) {
                    setApInfo(apInfo);
                } else {
                    // Any other code goes to the listener as the detail of HOMEAP_NOT_ACCESSED,
                    // and then the whole run is torn down.
                    listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, ErrorCode.HOMEAP_NOT_ACCESSED.code, errorCode);
                    Log.d(TAG, "#251 stopRegistration call");
                    cancelSetup = true;
                    stopRegistration();
                }
            }
            if (connectionInfo != null && connectionInfo.isT2()) {
                listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.SET_CERT_INFO.value);
            }
        }

        @Override
        public void onSetApInfoResult(String result) {
            RegisterManager.onSetApInfoCallback(RegisterManager.this, result);
            if (connectionInfo != null && connectionInfo.isT2()) {
                listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.SET_AP_INFO.value);
            }
        }

        @Override
        public void onErrorReceived(String key, String eqc, String eqv) {
            RegisterManager.this.listener.onErrorReceived(key, eqc, eqv);
            // Only a GET_AP_LIST timeout ends the run, with cancelSetup cleared first; every other
            // module error is just forwarded.
            if (ApiCommand.GET_AP_LIST.value.equals(key)
                    && ErrorCode.TIMEOUT.code.equals(eqc)) {
                Log.d(TAG, "#250 get_ap_list timeout, stopRegistration call");

                RegisterManager.setCancelSetup(RegisterManager.this, false);
                RegisterManager.this.stopRegistration();
            }
        }

        @Override
        public void onLogReceived(String str) {
            // This is the only handler here that checks listener for null, so log lines sent
            // before a listener is set are dropped rather than thrown.
            if (listener != null) {
                listener.onLogReceived(str);
            }
        }

        @Override
        public void onRegistrationProceeded(int maxStep, int currentStep) {
            listener.onRegistrationProceeded(maxStep, currentStep);
        }

    };

    /**
     * Reached only from onSetApInfoFinished after a T2 module accepted the AP info. It sends
     * function code 7 with only the module's connection fields. Both onReleaseDevFinished and a
     * type-7 error in onErrorCallback then start the server phase. Nothing is sent once dataSet is
     * shut down, which stopRegistrationFinish2 sets.
     */
    private void startDeviceConnection() {
        releaseDevFinished = false;

        WifiScanner network = this.pluginNetwork;
        String ssid = connectionInfo.getSsid();
        String ip = connectionInfo.getIp();
        String port = connectionInfo.getPort();
        boolean isSSL = connectionInfo.isSSL();
        String password = connectionInfo.getPassword();
        if (!network.dataSet.isShutdown()) {
            // The request is also stored as network.connection, so teardown can interrupt its
            // worker thread and unregister its receivers.
            PluginNetwork request = network.connection = new PluginNetwork(ssid, ip, port, isSSL, password,
                    null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null,
                    network.context, network.logger);
            request.startConnectModemTask((short) 7, null);
        }
    }

    /**
     * No-op logger that stopRegistrationFinish2 swaps in, so module replies arriving after
     * teardown cannot restart any step.
     */
    public final LogListener emptyCallback = new LogListener() {
        @Override
        public void onSetDeviceInfoFinished() {

        }

        @Override
        public void onRequestError(Object errorCode, short requestFunctionType) {
        }

        @Override
        public void onResultReceived(String result) {
        }

        @Override
        public void onApListReceived(JSONArray apList) {

        }

        @Override
        public void onProductInfoReceived(JSONObject json) {

        }

        @Override
        public void onCancelSetupFinished() {

        }

        @Override
        public void onReleaseDevFinished(String result) {
        }

        @Override
        public void onApListFromModemReceived(String apListResult) {
        }

        @Override
        public void onErrorReceived(String key, String eqc, String eqv) {
        }

        @Override
        public void onLogReceived(String str) {
        }

        @Override
        public void onRegistrationProceeded(int maxStep, int currentStep) {

        }

        @Override
        public void onSetCertInfoResult(String result) {

        }

        @Override
        public void onSetApInfoResult(String result) {

        }

        @Override
        public void onRetryRequested(short requestFunctionType) {

        }
    };

    /**
     * Handles a failed module request. Type 7 is treated like a finished release: once per
     * connection it stops the modem timer, unbinds and reassociates Wi-Fi, and opens the server
     * window. Every other type is retried after 3000 ms through scheduleRetry, where the flags
     * decide whether the retry still runs. A null errorCode throws in the toString call.
     */
    public static void onErrorCallback(RegisterManager registerManager, Object errorCode, short requestFunctionType) {
        String message = ApiCommand.REGISTER_PRODUCT.value + ", " + ErrorCode.UNKNOWN.code + ", " + errorCode.toString();
        Logger2.log(TAG, message);
        if (requestFunctionType == 7) {
            if (!registerManager.releaseDevFinished) {
                registerManager.releaseDevFinished = true;
                Log.d(TAG, "#668 callbackErrorReceived requestFunctionType:" + requestFunctionType);

                registerManager.stopModemCommunicationTimer();

                synchronized (WifiUtils.class) {
                    WifiUtils.bindToWifiNetwork(registerManager.context, false, null);
                }
                WifiUtils.reassociateWifi(registerManager.context);

                registerManager.startServerConnectingTimer();
            }
        } else {
            Log.d(TAG, "#675");
            registerManager.scheduleRetry(requestFunctionType);
        }
    }

    public static void onApListCallback(RegisterManager registerManager, JSONArray apList) {
        registerManager.searchConnectionInfoInApList(apList);
    }


    public static void onProductInfoCallback(RegisterManager registerManager, JSONObject json) {
        registerManager.onGetProductInfoReceived(json);
    }

    public static void onSetApInfoCallback(RegisterManager registerManager, String productInfo) {
        registerManager.onSetApInfoFinished(productInfo);
    }

    /**
     * This and the other static setters below write one public flag each and return the value
     * written, so a caller can use them inside an expression.
     */
    public static boolean setCancelSetup(RegisterManager registerManager, boolean cancel) {
        registerManager.cancelSetup = cancel;
        return cancel;
    }

    public static void retryNetworkCheck(RegisterManager registerManager) {
        registerManager.scheduleNetworkRetry();
    }

    public static boolean setApScanTimedOut(RegisterManager registerManager, boolean timedOut) {
        registerManager.apScanTimedOut = timedOut;
        return timedOut;
    }

    public static void callStopRegistrationFinish(RegisterManager registerManager) {
        registerManager.stopRegistrationFinish2();
    }

    public static boolean setModemCommTimedOut(RegisterManager registerManager, boolean timedOut) {
        registerManager.modemCommTimedOut = timedOut;
        return timedOut;
    }

    public static void retryRequest(RegisterManager registerManager, short requestFunctionType) {
        registerManager.scheduleRetry(requestFunctionType);
    }

    public static boolean setServerConnectStopped(RegisterManager registerManager, boolean stopped) {
        registerManager.serverConnectStopped = stopped;
        return stopped;
    }

    /**
     * Matches stopServerConnectingTimer but is static, so network callbacks can call it. It locks
     * the same instance monitor as startServerConnectingTimer, so a cancel cannot cut into the
     * creation of a timer.
     */
    public static void cancelServerConnectingTimer(RegisterManager registerManager) {
        synchronized (registerManager) {
            Logger2.d("RegisterManager", "stopOnServerOnConnectingTimer");
            if (registerManager.serverConnectTimer != null) {
                registerManager.serverConnectTimer.cancel();
            }
            registerManager.serverConnectTimer = null;
        }
    }

    /**
     * The instance starts uninitialized, with the shared DataSet and a new scanner already wired
     * to mainCallback. initializeRegistration wires the logger again, because
     * stopRegistrationFinish2 replaces it.
     */
    public RegisterManager(Context context) {
        this.context = context;
        this.dataSet = DataSet.getInstance();
        this.initialized = false;
        this.pluginNetwork = new WifiScanner(this.context);
        this.pluginNetwork.setLogger(this.mainCallback);
    }

    /**
     * Synchronized so that two threads cannot build two instances. Only the first caller's context
     * is used; later contexts are ignored for the life of the process.
     */
    public static synchronized RegisterManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegisterManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setListenerRegisterClient(IRegisterListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares a scan run after the session is ready. It requires initialized, a connected Wi-Fi
     * network and location services turned on. It restores mainCallback, clears the shutdown,
     * scan-timeout and cancel flags, and stores the device type, type code and alias prefix.
     * searchConnectionInfoInApList later matches on the first two, and registerProduct2Server
     * sends the code and the prefix.
     */
    public void initializeRegistration(String deviceType, String typeCode, String aliasPrefix) {
        if (!initialized) {
            ErrorCode error = ErrorCode.SKIP_PREVIOUS_STEP;
            Log.d(TAG, "initializeRegistration error: " + error.code);
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, error.code, null);
            return;
        }


        // getNetworkInfo(1) asks about ConnectivityManager.TYPE_WIFI, so the check fails when
        // Wi-Fi is off or not joined to any network.
        ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
        if(!connectivityManager.getNetworkInfo(1).isConnected()) {
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.WIFI_OFF.code, null);
            return;
        }

        if(this.pluginNetwork == null) {
            this.pluginNetwork = new WifiScanner(this.context);
        }

        this.pluginNetwork.logger = this.mainCallback;
        this.dataSet.setShutdown(false);
        this.apScanTimedOut = false;
        this.cancelSetup = false;
        this.listener.onLogReceived("registration start");
        this.typeCode = typeCode;
        this.deviceType = deviceType;
        this.aliasPrefix = aliasPrefix;
        // When location is off, WIFI_SCAN_AUTHORIZATION is reported instead of completion,
        // although all fields above are already stored.
        if(!this.pluginNetwork.isLocationEnabled()) {
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, ErrorCode.WIFI_SCAN_AUTHORIZATION.code, null);
        } else {
            this.listener.onInitializeRegistrationCompleted();
        }
    }

    /**
     * Starts a session. It validates the arguments, resets the run state, stores the decoded
     * server URL and credentials, and saves the backend config and a fixed server mode to
     * preferences. Last, it enqueues the app-configuration request. initialized stays false here
     * and becomes true only in onInitializeThinQResult. emp is stored without a check.
     */
    public void initializeThinQ(String emp, String serverUrl, String clientId, String countryCode, String origin, String appPass, String apiKey, String packageName) {
        // The two groups are checked in order, so when both contain missing values only
        // PARAM_INVALIDATE is reported.
        if (clientId == null || countryCode == null || serverUrl == null) {
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.PARAM_INVALIDATE.code, null);
            return;
        }
        if (appPass == null || origin == null || apiKey == null || packageName == null) {
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.SERVER_PARAM_INVALID.code, null);
            return;
        }

        this.dataSet.setShutdown(false);
        // Clearing initialized makes the registration steps wait until this new session completes.
        this.initialized = false;
        this.cancelSetup = false;

        this.configStore = WifiUtils.getPrefsManager(this.context);
        this.connectionInfo = null;

        this.interrupted = false;
        this.listener.onLogReceived("# initializeThinQ");
        Log.d(TAG, "# initializeThinQ mIsInterrup:%s" + this.interrupted);

        try {
            this.serverUrl = URLDecoder.decode(serverUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.UNKNOWN.code, e.getMessage());
        }

        this.empToken = emp;
        this.clientId = clientId;
        this.origin = origin;
        this.appPass = appPass;
        this.apiKey = apiKey;
        this.packageName = packageName;

        // The object returned by BackendConfig.builder() is used as a LoadedBackendConfig.Builder;
        // any other builder type would throw ClassCastException here.
        LoadedBackendConfig.Builder builder = (LoadedBackendConfig.Builder) BackendConfig.builder();
        builder.clientId = clientId;
        builder.countryCode = countryCode;

        builder.apiKey = apiKey;
        builder.packageName = packageName;
        builder.origin = origin;
        builder.appPass = appPass;

        BackendConfig configuration = builder.build();
        PrefsManager store = this.configStore;
        // The config is stored as JSON under the configuration key. getDashboard later reads
        // header values back through this store's getConfig.
        store.preferences.edit().putString("configuration", store.gson.toJson(configuration)).apply();

        // deviceUuid is sent to the module as the device uuid in setApInfoRequest.
        this.deviceUuid = WifiUtils.resolveCountryCode(this.context, this.clientId);
        ServerModeRepository repository = WifiUtils.getServerModeRepository(this.context);
        // The same mode is saved on every call, before the read below, so the app-configuration
        // request is built from it.
        ServerModeRepository.ServerMode serverMode = new ServerModeRepository.ServerMode("PRD", "OP", "OP", true);
        repository.preferences.edit().putString("preferences", repository.gson.toJson(serverMode)).apply();

        this.listener.onLogReceived("# getGatewayUrl 1/2");
        String backendMode = WifiUtils.getServerModeRepository(this.context).getServerMode().backendMode;
        this.appConfigCall = RouteApi.create(this.context).getAppConfiguration(backendMode);
        this.appConfigCall.enqueue(new AppConfigurationCallback(this));
    }

    /**
     * The checks run in this order: Wi-Fi connected, non-empty id, initialized. The server result
     * goes to onDeleteClientResult together with the id, which is used for the error detail. user
     * must be set; onUserProfileResult sets it before initialized can become true.
     */
    public void deleteProduct(final String deviceID) {
        ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
        if(!connectivityManager.getNetworkInfo(1).isConnected()) {
            this.listener.onErrorReceived(ApiCommand.DELETE_PRODUCT.value, ErrorCode.WIFI_OFF.code, null);
            return;
        }

        if (deviceID == null || "".equals(deviceID)){
            this.listener.onErrorReceived(ApiCommand.DELETE_PRODUCT.value, ErrorCode.PARAM_INVALIDATE.code, null);
            return;
        }

        if (this.initialized){
            this.dataSet.setShutdown(false);
            RegisterUtils.deleteProduct(this.context, this.empToken, this.user.userNo, deviceID,
                    result -> RegisterManager.this.onDeleteClientResult(deviceID, result));
        } else {
            ErrorCode error = ErrorCode.SKIP_PREVIOUS_STEP;
            Log.d(TAG, "initializeRegistration error: " + error.code);
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, error.code, null);
        }
    }

    /**
     * Checks the home AP the user entered, without any network access. A null or empty SSID,
     * password or security gives PARAM_INVALIDATE. The SSID must be at most 32 characters long.
     * Security containing WPA needs a password of 8 to 64 characters, so 7 fails and 64 passes.
     * WEP needs a length of exactly 5, 10, 13, 26, 29 or 58. Any other security accepts any
     * non-empty password.
     */
    public void checkApValidation(String phoneApSSID, String password, String security) {
        boolean invalidSsidLength = (phoneApSSID == null || "".equals(phoneApSSID));
        if (!invalidSsidLength) {
            boolean invalidPasswordLength = (password == null || "".equals(password));
            if (!invalidPasswordLength) {
                boolean invalidSecurity = (security == null || "".equals(security));
                if (!invalidSecurity) {
                    boolean isValidAP = true;
                    int passwordLength = password.length();
                    int nameLength = phoneApSSID.length();
                    if (nameLength >= 1 && phoneApSSID.length() <= 32) {
                        if (security.contains("WPA") || security.contains("WPA2")) {
                            if (passwordLength <= 7 || passwordLength >= 65) {
                                isValidAP = false;
                            }
                        } else if (security.contains("WEP")) {
                            if (passwordLength != 5 && passwordLength != 10 && passwordLength != 13 && passwordLength != 26 && passwordLength != 29 && passwordLength != 58) {
                                isValidAP = false;
                            }
                        }

                        if (!isValidAP) {
                            this.listener.onErrorReceived(ApiCommand.GET_AP_LIST.value, ErrorCode.AP_PASSWORD_LENGTH_INVALID.code, null);
                        } else {
                            this.listener.onCheckApValidationCompleted();
                        }
                    } else {
                        this.listener.onErrorReceived(ApiCommand.GET_AP_LIST.value, ErrorCode.AP_SSID_LENGTH_INVALID.code, null);
                    }

                    return;
                }
            }
        }

        this.listener.onErrorReceived(ApiCommand.GET_AP_LIST.value, ErrorCode.PARAM_INVALIDATE.code, null);
    }

    /**
     * Starts or restarts the AP search. The shutdown flag is cleared even when the call then fails
     * on initialized. With fromSetApInfo the module is asked for its list directly; otherwise the
     * phone scans first. Code-5 retries come back here with false.
     */
    public void getApList(boolean fromSetApInfo) {
        this.dataSet.setShutdown(false);
        if (initialized) {
            this.listener.onLogReceived("<font color='#ff0000'><b>getApList Call</b></font>");
            this.cancelSetup = false;

            // The 180 s deadline is armed only when no scan timer exists, so repeated calls and
            // retries all share one deadline.
            if (scanTimer == null) {
                startScanningApTimer();
            }

            if (fromSetApInfo) {
                Log.d(TAG, "#657");

                requestApList(true);

            } else {

                // Android returns Wi-Fi scan results only with location services on and fine
                // location granted, so each missing condition gets its own error.
                if (WifiUtils.isLocationEnabled(this.context)) {
                    if (hasLocationPermission()) {
                        Log.d(TAG, "#03");
                        Log.d(TAG, "#624 getApList");

                        pluginNetwork.scan(5);
                    } else {
                        listener.onErrorReceived(ApiCommand.GET_AP_LIST.value,
                                ErrorCode.LOCATION_PERMISSION_DENIED.code, null);
                    }
                } else {
                    listener.onErrorReceived(ApiCommand.GET_AP_LIST.value, ErrorCode.GPS_OFF.code,
                            null);
                }
            }

        } else {
            ErrorCode error = ErrorCode.SKIP_PREVIOUS_STEP;
            Log.d(TAG, "initializeRegistration error: " + error.code);
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, error.code, null);
        }
    }

    public final boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Arms a deadline of 180 × 1000 = 180 000 ms (3 minutes) and clears apScanTimedOut.
     * Timer.schedule throws IllegalStateException on a cancelled timer; the catch logs that case
     * and returns.
     */
    private synchronized void startScanningApTimer() {
        Logger2.d(TAG, "startOnScanningApTimer");
        apScanTimedOut = false;
        try {
            scanTimer = new Timer();
            scanTimer.schedule(new ApScanningTimeoutTask(this), 180 * 1000);
        } catch (IllegalStateException e) {
            Logger2.log(TAG, "startOnScanningApTimer already canceled");
        }
    }

    /**
     * Starts the module-side steps with the home AP the user chose. The checks run in order:
     * initialized, non-empty password, SSID length from 1 to 32; a null SSID throws. The AP is
     * kept in apInfo for later setApInfo calls and retries. If connectionInfo is null, the timer
     * is armed but nothing is sent.
     */
    public void registerProduct(String phoneApSSID, String password, String security) {
        if (!initialized) {
            ErrorCode error = ErrorCode.SKIP_PREVIOUS_STEP;
            Log.d(TAG, "initializeRegistration error:" + error.code);
            if (listener != null) {
                listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, error.code, null);
            }
            return;
        }
        if (password == null || "".equals(password)) {
            if (listener != null) {
                listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, ErrorCode.PARAM_INVALIDATE.code, null);
            }
            return;
        }
        if (phoneApSSID.length() < 1 || phoneApSSID.length() > 32) {
            if (listener != null) {
                listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, ErrorCode.AP_SSID_LENGTH_INVALID.code, null);
            }
            return;
        }

        this.dataSet.setShutdown(false);
        this.cancelSetup = false;

        this.apInfo = new ApInfo();
        this.apInfo.setSsid(phoneApSSID);
        this.apInfo.setPw(password);
        this.apInfo.setSecurity(security);

        // The 3-minute modem deadline is armed under the instance lock, the same monitor that
        // stopModemCommunicationTimer uses.
        synchronized (this) {
            Logger2.d(TAG, "startOnModemCommunicationTimer");

            modemCommTimedOut = false;
            modemTimer = new Timer();
            modemTimer.schedule(new ModemCommunicationTimeoutTask(this), 180 * 1000);
        }

        if (connectionInfo != null){
            // T2 modules are asked for product info first. Other modules first receive device info
            // with function code 4, and onSetDeviceInfoFinished then calls getProductInfo.
            if (connectionInfo.isT2()) {
                if (listener != null) {
                    listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.REGISTER_START.value);
                }

                getProductInfo(connectionInfo);
            } else {
                if (listener != null) {
                    listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.REGISTER_START.value);
                }

                ConnectionInfo deviceConnectionInfo = connectionInfo;
                listener.onLogReceived("<font color='#ff0000'><b>setDeviceInfo Call</b></font>");
                this.dataSet.setShutdown(false);
                // The uuid is derived again from resolveCountryCode with the same client id; it is
                // not read from deviceUuid.
                String in_device_uuid = WifiUtils.resolveCountryCode(context, clientId);
                WifiScanner network = this.pluginNetwork;
                String ssid = deviceConnectionInfo.getSsid();
                String ip = deviceConnectionInfo.getIp();
                String port = deviceConnectionInfo.getPort();
                boolean isSSL = deviceConnectionInfo.isSSL();
                String devicePassword = deviceConnectionInfo.getPassword();
                String in_deviceName = this.productName;
                new PluginNetwork(ssid, ip, port, isSSL, devicePassword,
                        null, null, null, null, null, null, null, null, in_deviceName,
                        null, null, null, null, null, null, null, null, null,
                        network.context, network.logger).startConnectModemTask((short) 4, in_device_uuid);
            }
        }
    }

    /**
     * The last login step before the session is ready. On success it requests a certificate OTP
     * with an empty JSON body, and the callback ends in onInitializeThinQResult. The
     * refresh-token-expired result type maps to ACCESSTOKEN_EXPIRE. Any other failure sends S_
     * followed by the server code, so 0102 becomes S_0102, or UNKNOWN when there is no code.
     */
    private void onRegisterClientResult(RegisterClientResult.Builder result) {
        Log.d(TAG, "register client result  : " + result);

        if (result.isResult()) {
            listener.onLogReceived("# certificateOTP");
            String empToken = this.empToken;
            String userNo = user.userNo;

            CommonResultListener callback = (CommonResult callbackResult) -> onInitializeThinQResult(callbackResult);

            JsonObject gatewayUri = new JsonObject();
            certOtpCall = NetworkModule.getInstance(context).communicateThinq2(empToken, userNo).requestCertificateOtp(gatewayUri);

            certOtpCall.enqueue(new CertificateOtpCallback(this, callback));
        } else {
            if (result.getErrorType() == ResultType.LGACCOUNT_REFRESH_TOKEN_EXPIRED) {
                Logger2.getInstance().log("Client not registered - LGACCOUNT_REFRESH_TOKEN_EXPIRED");
                listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.ACCESSTOKEN_EXPIRE.code,null);
            } else {
                Logger2.getInstance().log("register client error ");
                if (result.getErrorCode() != null) {
                    String eqv = result.getErrorCode();
                    listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, "S_" + eqv, null);
                }else{
                    listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.UNKNOWN.code, null);
                }

            }
        }
    }

    /**
     * A failed delete sends S_ plus the server code, with the request path as detail. A null code
     * becomes S_null, because String.format prints null as text.
     */
    private void onDeleteClientResult(String deviceId, RegisterClientResult.Builder result) {
        Log.d(TAG, "register client result  : " + result);
        if (result.isResult()) {
            listener.onDeleteProductCompleted();
        } else {
            listener.onErrorReceived(ApiCommand.DELETE_PRODUCT.value, String.format("S_%s", result.getErrorCode()),
                    String.format("DELETE_service/devices/%s/users", deviceId));
        }
    }

    /**
     * The only place where initialized becomes true. A failure sends S_ plus the result code with
     * the raw JSON as detail, or UNKNOWN with that JSON when there is no code.
     */
    private void onInitializeThinQResult(CommonResult result) {
        if (!result.isResult()) {
            if (result.getResultCode() != null) {
                String eqc = result.getResultCode();
                String eqv = result.getResultJson();
                this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, "S_" + eqc, eqv);
            } else {
                String eqv = result.getResultJson();
                this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.UNKNOWN.code, eqv);
            }

        } else {
            this.initialized = true;
            this.listener.onInitializeThinQCompleted();
        }
    }

    /**
     * Opens the login chain: the datetime fetch, then the signed profile request, then
     * onUserProfileResult, which continues with registerClient.
     */
    public final void requestUserProfile() {
        listener.onLogReceived("# getUserProfile");

        requestDatetime(empToken, result ->
                onUserProfileResult(result));
    }

    /**
     * A successful profile builds a User with an empty access token. That User is stored both here
     * and in DataSet, and later server calls read userNo from it. The error branches below run
     * only when the request succeeded but the body did not parse.
     */
    private void onUserProfileResult(ResultDataSet result) {
        if (result.isResult()) {
            ProfileResponse profile = (ProfileResponse) ResponseParser.of(ProfileResponse.class).parse(result.getResponse());
            if (profile != null) {
                String accessToken = "";
                User newUser = new User(profile.getUserID(), profile.getDisplayName(), profile.getUserNo(),
                        profile.getThirdPartyType(), accessToken, profile.getCountry(), this.empToken, null, null, 0L);
                this.user = newUser;
                this.dataSet.setUser(newUser);

                registerClient();

            } else if ("\"LG.OAUTH.EC.2004\"".equals(result.getErrorCode())) {
                if (this.listener != null) {
                    this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value,
                            ErrorCode.ACCESSTOKEN_EXPIRE_EMP.code, TimeoutCode.ACCESSTOKEN_EXPIRE_EMP.code);
                }
            } else if (this.listener != null) {
                // eqc stays null when the result carries no code; the listener then receives a
                // null error code.
                String eqc = result.getErrorCode() != null ? "S_" + result.getErrorCode() : null;
                this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, eqc, TimeoutCode.ACCESSTOKEN_EXPIRE_EMP.code);
            }
        } else if (this.listener != null) {
            String eqc = result.getErrorCode() != null ? "S_" + result.getErrorCode() : null;
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, eqc, null);
        }
    }

    /**
     * user must already be set; the result continues in onRegisterClientResult.
     */
    public final void registerClient() {
        listener.onLogReceived("# registerClient");

        RegisterUtils.registerClient(context, empToken,
                user.userNo, result -> onRegisterClientResult(result));
    }

    /**
     * Builds the whole header set by hand for one dashboard request. Only a response without an
     * error body completes the callback with PROFILE_SUCCESS. A transport failure completes it
     * with NETWORK_FAILURE. An HTTP error response does not call the callback at all.
     */
    @Deprecated
    public void getDashboard(IResponseComplete callback) {
        Context context = this.context;
        NetworkUtils networkUtils = new NetworkUtils(context);
        String empToken = this.empToken;
        Headers.Builder headerBuilder = new Headers.Builder();
        DataSet dataSet = DataSet.getInstance();
        headerBuilder.add("Content-type", "application/json;charset=UTF-8");
        headerBuilder.add("Accept", "application/json");
        headerBuilder.add("x-thinq-app-os", "ANDROID");
        // The argument is a constant, non-empty string, so the version header is always added.
        boolean emptyVersion = TextUtils.isEmpty("1.0.0300");
        if (!emptyVersion) {
            headerBuilder.add("x-thinq-app-ver", "1.0.0300");
        }
        headerBuilder.add("x-thinq-app-level", WifiUtils.getServerModeRepository(context).getServerMode().runLevel);
        // OkHttp keeps duplicate names, so this request carries two Accept lines.
        headerBuilder.add("Accept", "application/json");
        BackendConfig countryConfiguration = WifiUtils.getPrefsManager(context).getConfig();
        // When the config is not loaded, the country falls back to the device locale, while origin
        // and api key become null. OkHttp's Headers.Builder rejects a null value with an
        // exception.
        headerBuilder.add("x-country-code", countryConfiguration.isLoaded()
                ? ((LoadedBackendConfig) countryConfiguration).countryCode : Locale.getDefault().getCountry());
        headerBuilder.add("x-emp-token", empToken);
        headerBuilder.add("x-message-id", networkUtils.getMessageID());
        BackendConfig originConfiguration = WifiUtils.getPrefsManager(context).getConfig();
        headerBuilder.add("x-origin", originConfiguration.isLoaded()
                ? ((LoadedBackendConfig) originConfiguration).origin : null);
        headerBuilder.add("x-user-no", dataSet.getUser().userNo);
        headerBuilder.add("x-thinq-app-type", "SDK");
        headerBuilder.add("x-service-phase", WifiUtils.getServerModeRepository(context).getServerMode().backendMode);
        headerBuilder.add("x-service-code", WifiUtils.getServiceCode());
        BackendConfig apiKeyConfiguration = WifiUtils.getPrefsManager(context).getConfig();
        headerBuilder.add("x-api-key", apiKeyConfiguration.isLoaded()
                ? ((LoadedBackendConfig) apiKeyConfiguration).apiKey : null);
        headerBuilder.add("x-client-id", networkUtils.getClientID());
        // This cast has no isLoaded check, so an unloaded config throws ClassCastException.
        headerBuilder.add("x-language-code",
                ((LoadedBackendConfig) WifiUtils.getPrefsManager(context).getConfig()).languageCode);

        String dashboardUrl = "https://dashboard.example:46030/";
        Headers headers = headerBuilder.build();

        DashboardClient dashboardClient = new DashboardClient(dashboardUrl, headers);
        dashboardClient.api.getDashboard().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> result) {
                ResponseBody body = result.errorBody();
                if (body == null) {
                    ResultDataSet data = new ResultDataSet(true, TriggerOption.PROFILE_SUCCESS, result);
                    callback.complete(data);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                ResultDataSet data = new ResultDataSet(false, TriggerOption.NETWORK_FAILURE, null);
                callback.complete(data);
            }
        });
    }

    /**
     * The final step, reached from checkNetworkConnected once the server answers. It fills the
     * registration item from the product info that matches the module kind and sends it with the
     * stored emp token and userNo. If connectionInfo is null, nothing is sent and nothing is
     * reported.
     */
    public final void registerProduct2Server() {
        if (!initialized) {
            ErrorCode error = ErrorCode.SKIP_PREVIOUS_STEP;
            Log.d(TAG, "initializeRegistration error: " + error.code);
            this.listener.onErrorReceived(ApiCommand.INITIALIZE_REGISTRATION.value, error.code, null);
            return;
        }

        listener.onLogReceived("<font color='#ff0000'><b>registerProduct2Server Start</b></font>");

        RegisterDeviceItem registerDeviceItem = new RegisterDeviceItem();
        Log.d(TAG, "#34 registerDevice()");

        if (connectionInfo != null){
            if (connectionInfo.isT2()) {
                registerDeviceItem.setDeviceId(productInfoT2.getUuid());
                registerDeviceItem.setCountryCode(productInfoT2.getCountryCode());
                registerDeviceItem.setDeviceType(productInfoT2.getDeviceType());
                registerDeviceItem.setDeviceCode(typeCode);
                registerDeviceItem.setModelName(productInfoT2.getModelName());
                registerDeviceItem.setAliasPrefix(aliasPrefix);
                registerDeviceItem.setFwVer(productInfoT2.getSoftwareVer());
                registerDeviceItem.setPlatformType(connectionInfo.isT2()? "thinq2" : "thinq1");
                registerDeviceItem.setCiphertext(productInfoT2.getEncrypt_val());
            } else {
                String devId = productInfoAE.getDevID();

                // When the module gives no id, a time-based UUID is built from the phone's Wi-Fi
                // MAC address. Since Android 6 that call returns a fixed placeholder, so only the
                // time part of the id varies.
                if (devId == null) {
                    Context context = this.context;
                    if (productInfoAE.getMAC() != null) {
                        productInfoAE.getMAC();
                    }

                    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                    final TimeBasedGenerator uuidGen = Generators.timeBasedGenerator(EthernetAddress.valueOf(macAddress));
                    final UUID timebased = uuidGen.generate();
                    devId = (timebased != null) ? timebased.toString() : "";
                }
                registerDeviceItem.setDeviceId(devId);
                registerDeviceItem.setCountryCode(productInfoAE.getNation());
                registerDeviceItem.setDeviceType(productInfoAE.getDevType());
                registerDeviceItem.setDeviceCode(typeCode);
                registerDeviceItem.setModelName(productInfoAE.getDevModel());
                registerDeviceItem.setAliasPrefix(aliasPrefix);
                registerDeviceItem.setFwVer(productInfoAE.getFwVer());
                registerDeviceItem.setPlatformType(connectionInfo.isT2()? "thinq2" : "thinq1");
                registerDeviceItem.setCiphertext(null);
            }

            Log.d(TAG, "#35 registerDevice() DeviceId:" + registerDeviceItem.getDeviceId());

            listener.onLogReceived("<b>DeviceId: " + registerDeviceItem.getDeviceId() + "</b>");
            listener.onLogReceived("registerDeviceItem: " + registerDeviceItem.toString());

            RegisterUtils.registerDevice(context, empToken, user.userNo, registerDeviceItem,
                    result -> {
                        // Both success paths set isSuccess, so the progress step is reported once
                        // for either of them.
                        boolean isSuccess = false;
                        if (result.isResult()) {
                            Log.d(TAG, "RegisterUtils.registerDevice successful");
                            listener.onRegisterProductCompleted();
                            listener.onLogReceived("registerDevice finish()");
                            isSuccess = true;
                        } else {
                            Log.d(TAG, "RegisterUtils.registerDevice fail");
                            if (result.getErrorCode() == null) {
                                listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, ErrorCode.UNKNOWN.code, null);
                            } else {
                                // The server code 0008 is handled exactly like a success, and the
                                // listener hears that registration completed.
                                if (!"0008".equals(result.getErrorCode())) {
                                    listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, String.format("S_%s", result.getErrorCode()),
                                            "service/devices");
                                } else {
                                    listener.onRegisterProductCompleted();
                                    listener.onLogReceived("registerDevice finish()");
                                    isSuccess = true;
                                }
                            }
                        }

                        if (isSuccess) {
                            if (connectionInfo.isT2()) {
                                listener.onRegistrationProceeded(CertRegisterStep.values().length - 1, CertRegisterStep.REGISTER_DEVICE.value);
                            } else {
                                listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.REGISTER_DEVICE.value);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Logs the AP with its password masked and clears shutdown. It then posts the send to the main
     * looper, so callers on timer or network threads hand the work off. apInfo must not be null.
     */
    public final void setApInfo(ApInfo apInfo) {
        listener.onLogReceived("<font color='#ff0000'><b>setApInfo Call</b></font><br>" +
                String.format("#6699 apName: %s, password: %s, secu %s, encryption: %s, capability: %s, bssid: %s",
                apInfo.getSsid(), "****", apInfo.getSecurity(), apInfo.getEncryption(),
                        apInfo.getCapabilities(), apInfo.getBssId()));

        this.dataSet.setShutdown(false);
        new Handler(Looper.getMainLooper()).post(() -> {
            setApInfoRequest(apInfo);
        });
    }

    /**
     * Sends function code 2 with the module's connection fields and the home AP's name, password,
     * security, encryption, capabilities and BSSID. It also sends the stored deviceUuid, the
     * product name, an empty push id and then the literal strings false and "". Unlike the
     * product-info and cert-info sends, it has no shutdown check.
     */
    private void setApInfoRequest(ApInfo apInfo) {
        if (connectionInfo != null) {
            WifiScanner network = this.pluginNetwork;
            String ssid = connectionInfo.getSsid();
            String ip = connectionInfo.getIp();
            String port = connectionInfo.getPort();
            boolean isSSL = connectionInfo.isSSL();
            String password = connectionInfo.getPassword();

            String apName = apInfo.getSsid();
            String apPassword = apInfo.getPw();
            String apSecurity = apInfo.getSecurity();

            String apEncryption = apInfo.getEncryption();
            String apCapability = apInfo.getCapabilities();
            String bssId = apInfo.getBssId();
            String pushUid = "";
            String in_device_uuid = this.deviceUuid;
            String in_deviceName = this.productName;
            PluginNetwork request = network.connection = new PluginNetwork(ssid, ip, port, isSSL, password,
                    apName, apPassword, apSecurity, apEncryption, apCapability, bssId, pushUid, in_device_uuid, in_deviceName, "false", "",
                    null, null, null, null, null,
                    null, null,
                    network.context, network.logger
            );
            request.startConnectModemTask((short) 2, "1");
        }
    }

    /**
     * Waits 3 s after the phone scan found the module, and no time at all on the setApInfo path.
     * The timer runs on the io scheduler and the request is made on the main thread. The
     * subscription is not stored; the apScanTimedOut check inside the request is what stops a late
     * run.
     */
    public final void requestApList(final boolean fromSetApInfo) {
        Log.d(TAG, "#658 getApListFromModem");

        listener.onLogReceived("<font color='#ff0000'><b>getApListFromModem Call</b></font>");

        final int delay = fromSetApInfo ? 0 : 3;

        Completable.timer(delay, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                () -> requestApListFromModem());
    }

    /**
     * Skipped once the scan deadline has fired. The reply is parsed in onApListFromModemReceived,
     * and code-5 retries go back to getApList(false), which rescans with the phone.
     */
    private void requestApListFromModem() {
        if (!apScanTimedOut) {
            Log.d(TAG, "#659getApListFromModem run");

            if (connectionInfo != null) {
                WifiScanner network = this.pluginNetwork;
                String ssid = connectionInfo.getSsid();
                String ip = connectionInfo.getIp();
                String port = connectionInfo.getPort();
                boolean isSSL = connectionInfo.isSSL();
                String password = connectionInfo.getPassword();
                Log.d("PluginNetwork", "#660 getApListFromModem");
                PluginNetwork request = new PluginNetwork(ssid, ip, port, isSSL, password,
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null,
                        network.context, network.logger);
                Log.d("PluginNetwork", "REQUEST_FUNCTION_TYPE_GETAPLISTFROMMODEM");
                request.startConnectModemTask((short) 5, null);
            }
        }
    }

    /**
     * The teardown at the end of every stop path. Shutdown makes the guarded sends skip, and the
     * empty logger makes late replies do nothing. It interrupts the stored request's worker thread
     * and stops its timer, unregisters its receivers and drops it. It then unbinds and
     * reassociates Wi-Fi for both the scanner's and the manager's context. It reports whether the
     * phone is still joined to the module's SSID, or false when none was found.
     */
    public final void stopRegistrationFinish2() {
        Log.d(TAG, "#743 stopRegistrationFinish()");

        this.dataSet.setShutdown(true);

        boolean isNotDisconnected = true;

        if (this.pluginNetwork != null) {
            this.pluginNetwork.logger = this.emptyCallback;
            if (this.pluginNetwork.connection != null) {
                Log.d("PluginNetwork", "#126 finishConnectionThread");
                PluginNetwork connection = this.pluginNetwork.connection;
                Thread thread = connection.workerThread;
                if (thread != null) {
                    thread.interrupt();
                    connection.workerThread = null;
                }
                this.pluginNetwork.connection.stopModemConnectionTimer();
            }
            if (this.pluginNetwork.connection != null) {
                Log.d("PluginNetwork", "#125 finishConnection");
                this.pluginNetwork.connection.unRegisterModemConnectionReceiver();
                this.pluginNetwork.connection.unregisterWifiScanReceiver();
                this.pluginNetwork.connection = null;
            }

            Context networkContext = this.pluginNetwork.context;
            synchronized (WifiUtils.class) {
                WifiUtils.bindToWifiNetwork(networkContext, false, null);
            }
            WifiUtils.reassociateWifi(this.pluginNetwork.context);
        }

        synchronized (WifiUtils.class) {
            WifiUtils.bindToWifiNetwork(this.context, false, null);
        }
        WifiUtils.reassociateWifi(this.context);

        if (this.connectionInfo == null) {
            isNotDisconnected = false;
        } else {
            isNotDisconnected = WifiUtils.isConnectedTo(this.context, this.connectionInfo.getSsid());
        }
        Log.d(TAG, "#744 stopRegistrationFinish() isNotDisconnected: " + isNotDisconnected);

        this.listener.onStopRegistrationCompleted(isNotDisconnected);
    }

    /**
     * Opens a 30 000 ms window for reaching the server, and the first poll runs 3 s later. The
     * timer is created under the instance lock that both cancel methods take. serverConnectStopped
     * is cleared inside the lock and again after it.
     */
    public final void startServerConnectingTimer() {
        synchronized (this) {
            Logger2.d(TAG, "startOnServerOnConnectingTimer");

            serverConnectStopped = false;
            serverConnectTimer = new Timer();
            serverConnectTimer.schedule(new ServerConnectingTimeoutTask(this), 30000L);
        }

        serverConnectStopped = false;
        scheduleNetworkRetry();
    }

    /**
     * The polling loop. Each failed check calls retryNetworkCheck, which comes back here, so
     * checks repeat every 3 s plus the request time. They stop when one succeeds or
     * serverConnectStopped becomes true.
     */
    public final void scheduleNetworkRetry() {
        if (!serverConnectStopped) {
            Completable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> checkNetworkConnected());
        }
    }

    /**
     * Needs user to be set. A successful response with a body cancels the server timer before
     * registerProduct2Server, so the 30 s timeout cannot fire during registration. An empty body
     * or an HTTP error counts as not yet connected.
     */
    public final void checkNetworkConnected() {
        listener.onLogReceived("<b>isNetworkConnected Start</b>");
        networkCheckCall = NetworkModule.getInstance(context).communicateThinq2(empToken, user.userNo).checkNetworkConnection();
        networkCheckCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> result) {
                Logger2.log(TAG, "isNetworkConnected isSuccessful: " + result.isSuccessful());

                if (result.isSuccessful() && result.body() != null) {
                    cancelServerConnectingTimer(RegisterManager.this);
                    registerProduct2Server();
                } else {
                    retryNetworkCheck(RegisterManager.this);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                retryNetworkCheck(RegisterManager.this);
            }
        });
    }

    /**
     * Logs the module address and posts the function-1 request to the main looper with progress
     * type N. The uuid comes from resolveCountryCode with the client id. Code-1 retries come back
     * here through retryByFunctionType.
     */
    public final void getProductInfo(ConnectionInfo connectionInfo) {
        listener.onLogReceived("<font color='#ff0000'><b>getProductInfo Call</b></font>");
        listener.onLogReceived("wait for a moment\n" +
                "<font color='#6A8759'>IP: " + connectionInfo.getIp() +
                ", PORT: " + connectionInfo.getPort() +
                ", SSID: " + connectionInfo.getSsid() +
                ", SSIDT2: " + connectionInfo.getSsidT2() + "</font>" + "\n");

        this.dataSet.setShutdown(false);
        final String in_device_uuid = WifiUtils.resolveCountryCode(context, clientId);

        new Handler(Looper.getMainLooper()).post(() -> {
            sendProductInfoRequest(connectionInfo, in_device_uuid,"N");
        });
    }

    /**
     * Nothing is sent after shutdown. The request is stored as network.connection for teardown,
     * with oauthToken passed as the access token.
     */
    private void sendProductInfoRequest(ConnectionInfo connectionInfo,
                                        String in_device_uuid, String in_progress_type) {
        WifiScanner network = this.pluginNetwork;
        String in_ssid = connectionInfo.getSsid();
        String in_ip = connectionInfo.getIp();
        String in_port = connectionInfo.getPort();
        boolean in_ssl = connectionInfo.isSSL();
        String in_password = connectionInfo.getPassword();
        String in_deviceName = this.productName;
        String in_access_token = this.oauthToken;
        Context context = this.context;

        if (!network.dataSet.isShutdown()) {
            PluginNetwork request = network.connection = new PluginNetwork(in_ssid, in_ip, in_port, in_ssl, in_password,
                    null, null, null, null, null, null, null, in_device_uuid, in_deviceName,
                    null, null, null, null, null, in_progress_type, in_access_token, null, null,
                    context, network.logger);
            Log.d("PluginNetwork", "REQUEST_FUNCTION_TYPE_GETPRODUCTINFO");
            request.startConnectModemTask((short) 1, null);
        }
    }

    /**
     * Ignored after the modem deadline. apInfo must already be set by registerProduct, because the
     * log line below reads it. Gson maps the reply to ProductInfoT2, followed by sendCertInfo on
     * the main looper, or to ProductInfoAE, followed by setApInfo. registerProduct2Server later
     * reads whichever of the two was stored.
     */
    public final void onGetProductInfoReceived(JSONObject json) {
        if (modemCommTimedOut) {
            return;
        }

        Gson gson = new Gson();
        String msg = "제품 접속 onGetProductInfoReceived!!<br>json:" + json.toString();

        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onLogReceived(messageObject.toString());

        listener.onLogReceived(String.format("#6699 apName: %s, password: %s, secu %s, encryption: %s, capability: %s, bssid: %s",
                apInfo.getSsid(), "****", apInfo.getSecurity(), apInfo.getEncryption(),
                apInfo.getCapabilities(), apInfo.getBssId()));
        if (connectionInfo != null){
            boolean isT2 = connectionInfo.isT2();
            if (isT2) {
                productInfoT2 = gson.fromJson(json.toString(), ProductInfoT2.class);
                new Handler(Looper.getMainLooper()).post(() -> {
                    sendCertInfo();
                });
            } else {
                productInfoAE = gson.fromJson(json.toString(), ProductInfoAE.class);
                setApInfo(apInfo);
            }
        }
    }

    /**
     * Sends function code 6 with certificateKey, the service code and the backend mode. A reply of
     * 000 in onSetCertInfoResult moves on to setApInfo, and code-6 retries come back here. Nothing
     * is sent after shutdown or when connectionInfo is null.
     */
    public final void sendCertInfo() {
        listener.onLogReceived("<font color='#ff0000'><b>setCertInfo Call</b></font>");
        this.dataSet.setShutdown(false);

        if (connectionInfo != null){
            WifiScanner network = this.pluginNetwork;
            String in_ssid = connectionInfo.getSsid();
            String in_ip = connectionInfo.getIp();
            String in_port = connectionInfo.getPort();
            boolean in_ssl = connectionInfo.isSSL();
            String in_password = connectionInfo.getPassword();
            String in_certificateKey = certificateKey;

            String serviceCode = WifiUtils.getServiceCode();
            String backendMode = WifiUtils.getBackendMode(context);
            if (!network.dataSet.isShutdown()) {
                PluginNetwork request = network.connection = new PluginNetwork(in_ssid, in_ip, in_port, in_ssl, in_password,
                        null, null, null, null, null, null, null, null, null, null, null,
                        in_certificateKey, serviceCode, backendMode, null, null, null, null,
                        network.context, network.logger);
                Log.d("PluginNetwork", "REQUEST_FUNCTION_TYPE_SETCERTINFO");
                request.startConnectModemTask((short) 6, null);
            }
        }

    }

    /**
     * Codes 1, 6 and 2 send product info, cert info and AP info again, but only while neither the
     * modem deadline nor interrupted is set. Code 5 restarts the phone scan while the scan
     * deadline has not fired. Code 8 reconnects to the module: counts 0→1 and 1→2 reconnect, and
     * 2→3 tears down. Any other code is dropped.
     */
    private void retryByFunctionType(short requestFunctionType) {
        if (requestFunctionType == 1) {
            if (!modemCommTimedOut && !interrupted) {
                listener.onLogReceived("#065 retry GETPRODUCTINFO");

                getProductInfo(connectionInfo);
            }
        } else if (requestFunctionType == 6) {
            if (!modemCommTimedOut && !interrupted) {
                listener.onLogReceived("#066 retry SETCERTINFO");
                sendCertInfo();
            }
        } else if (requestFunctionType == 2) {
            if (!modemCommTimedOut && !interrupted) {
                listener.onLogReceived("#067 retry SETAPINFO");

                setApInfo(apInfo);
            }
        } else if (requestFunctionType == 5) {
            if (!apScanTimedOut && !interrupted) {
                getApList(false);
            }
        } else if (requestFunctionType == 8) {
            ++retryCount;
            if (retryCount < 3 && connectionInfo != null) {
                pluginNetwork.connect( connectionInfo.getSsid(),
                        connectionInfo.getIp(),
                        connectionInfo.getPort(),
                        connectionInfo.isSSL(),
                        connectionInfo.getPassword());
            } else {
                stopRegistrationFinish2();
            }
        }
    }

    /**
     * The cancel path, used both by the caller and by module errors. It sets interrupted first so
     * that queued retries stop. It disposes the datetime fetch, cancels each stored HTTP call and
     * the shared register-client call, and stops all three timers. A T2 module whose SSID the
     * phone is still on is contacted through pluginNetwork.connect before teardown; otherwise
     * teardown runs at once.
     */
    public void stopRegistration() {
        Log.d(TAG, "stopRegistration()");

        interrupted = true;

        listener.onLogReceived("<font color='#ff0000'><b>stopRegistration</b></font>");
        Log.d(TAG, "stopRegistration mIsInterrup:" + interrupted + ", isCancelSetup:" + cancelSetup);

        if (this.disposable != null) {
            this.disposable.dispose();
        }

        if (appConfigCall != null) appConfigCall.cancel();
        if (certOtpCall != null) certOtpCall.cancel();
        if (networkCheckCall != null) networkCheckCall.cancel();
        if (profileCall != null) profileCall.cancel();
        if (RegisterUtils.callRegisterClient != null) RegisterUtils.callRegisterClient.cancel();

        stopScanningApTimer();
        stopServerConnectingTimer();
        stopModemCommunicationTimer();

        if (connectionInfo != null && connectionInfo.isT2()) {
            // 접속 했는지 확인해야한다.
            if (WifiUtils.isConnectedTo(this.context, connectionInfo.getSsid())) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    cancelSetupNow();
                });
            } else {
                stopRegistrationFinish2();
            }
        } else {
            stopRegistrationFinish2();
        }
    }

    /**
     * Posted to the main looper by stopRegistration. onCancelSetupFinished later calls
     * stopRegistrationFinish2. If connectionInfo was cleared in the meantime, teardown runs
     * directly.
     */
    private void cancelSetupNow() {
        if (connectionInfo != null) {
            Log.d(TAG, "#987 cancelSetup start()");

            String ssid = connectionInfo.getSsid();
            String ip = connectionInfo.getIp();
            String port = connectionInfo.getPort();
            boolean isSSL = connectionInfo.isSSL();
            String passWord = connectionInfo.getPassword();

            pluginNetwork.connect(ssid, ip, port, isSSL, passWord);
        } else {
            stopRegistrationFinish2();
        }
    }

    /**
     * Locks the instance like the start method does, and nulls the field so the next start can
     * create a fresh Timer.
     */
    private void stopServerConnectingTimer() {
        synchronized (this) {
            Logger2.d(TAG, "stopOnServerOnConnectingTimer");

            if (serverConnectTimer != null) {
                serverConnectTimer.cancel();
            }
            serverConnectTimer = null;
        }
    }

    /**
     * Synchronized on the same instance monitor as the timer-start code, and it does nothing when
     * no timer exists.
     */
    public final synchronized void stopScanningApTimer() {
        Logger2.d(TAG, "stopOnScanningApTimer");

        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = null;
    }

    public final synchronized void stopModemCommunicationTimer() {
        Logger2.d(TAG, "stopOnModemCommunicationTimer");

        if (modemTimer != null) {
            modemTimer.cancel();
        }
        modemTimer = null;
    }

    /**
     * Waits 3000 ms on the main looper. The flags are read when the delay ends, not when the retry
     * is scheduled, so a stop during the wait still cancels the retry.
     */
    public final void scheduleRetry(short requestFunctionType) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            retryByFunctionType(requestFunctionType);
        }, 3000);
    }

    /**
     * Ignored after the modem deadline. For T2, the code 000 posts startDeviceConnection; any
     * other code reports HOMEAP_NOT_ACCESSED with that code, sets cancelSetup and stops the modem
     * timer. For other modules, AP info ends the module part, so Wi-Fi is unbound and
     * reassociated, the modem timer stopped, and the server phase started.
     */
    public final void onSetApInfoFinished(String productInfo) {
        listener.onLogReceived("<font color='#0000ff'><b>onSetApInfoFinished!!</b></font><br>"
                + "#964 result:" + productInfo
                + ", isT2:" + (connectionInfo != null ? connectionInfo.isT2() : "null"));

        if (modemCommTimedOut) {
            return;
        }
        if (connectionInfo != null) {
            if (connectionInfo.isT2()) {
                // The reply's error code (or result) as it stands: "000" is success. The region
                // table is no error map.
                String resultCode = Utils.parsingError(productInfo);
                if ("000".equals(resultCode)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        startDeviceConnection();
                    });
                } else {
                    cancelSetup = true;

                    listener.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value,
                            ErrorCode.HOMEAP_NOT_ACCESSED.code,
                            resultCode);

                    stopModemCommunicationTimer();

                    Log.d(TAG, "#252 stopRegistration call");
                }

            } else {
                listener.onLogReceived("releaseDev Finished!!");

                synchronized (WifiUtils.class) {
                    WifiUtils.bindToWifiNetwork(context, false, null);
                }
                WifiUtils.reassociateWifi(context);

                stopModemCommunicationTimer();

                // 서버 접속 확인을 위한 Timer 시작
                startServerConnectingTimer();
            }
        }
    }

    /**
     * Handles phone scan results. Every SSID is logged, then WifiUtils.findMatchingAp looks for
     * the appliance using the deviceType and typeCode from initializeRegistration. A match flagged
     * isSearched goes into DataSet and leads to requestApList(false). A miss rescans after 1 s,
     * and a null list rescans after 3 s. A JSONException during matching stops the scan timer and
     * ends the search without reporting an error.
     */
    public final void searchConnectionInfoInApList(JSONArray apList) {
        this.listener.onLogReceived("<font color='#9876AA'><b>Search ConnectionInfo In ApList</b></font>");

        if (apList != null) {
            IRegisterListener ssidListener = this.listener;
            StringBuilder buffer = new StringBuilder();

            try {
                // lastLoop puts the separator only between names, so SSIDs A, B and C log as
                // A<br>B<br>C. A JSONException partway through keeps the names read so far.
                int lastLoop = apList.length() - 1;
                for (int loop = 0; loop < apList.length(); loop++) {
                    buffer.append(apList.getJSONObject(loop).getString("SSID"));
                    if (loop < lastLoop) {
                        buffer.append("<br>");
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            ssidListener.onLogReceived(buffer.toString());

            try {
                this.listener.onLogReceived("deviceType:" + deviceType
                        + ", typeCode:" + typeCode);

                this.connectionInfo = WifiUtils.findMatchingAp(apList, deviceType, typeCode);
                // The "lg.appliance.address" setting (host:port) points the module at the appliance elsewhere, such as on this machine.
                String appliance = AppUtils.getPref(context, "lg.appliance.address");
                if (this.connectionInfo != null && !appliance.isEmpty()) {
                    this.connectionInfo.setIp(appliance.substring(0, appliance.lastIndexOf(':')));
                    this.connectionInfo.setPort(appliance.substring(appliance.lastIndexOf(':') + 1));
                }
                // A match without the isSearched flag stays in connectionInfo but is handled like
                // a miss and triggers a rescan.
                if (this.connectionInfo != null && this.connectionInfo.isSearched()) {

                    IRegisterListener searchedListener = this.listener;
                    searchedListener.onLogReceived("<font color='#9876AA'><b>ConnectionInfo is Searched In ApList</b></font><br>" +
                            "<font color='#ff0000'><b>T2: </b></font>:" +
                            (connectionInfo != null ? connectionInfo.isT2() : "null"));

                    this.dataSet.setConnectionInfo(this.connectionInfo);
                    Log.d(TAG, "#656 callbackGetApListReceived");

                    requestApList(false);

                } else {
                    this.listener.onLogReceived("<font color='#ff0000'>Product which you want to regist is not searched in ap list.</font>");
                    Log.d(TAG, "mIsInterrup:" + interrupted + ", isApScanningTimeout:" + apScanTimedOut);

                    Completable.timer(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> restartApScan());
                }

            } catch (JSONException exception) {
                stopScanningApTimer();
                Log.d(TAG, "#678");

                exception.printStackTrace();
            }
        } else {
            listener.onLogReceived("<font color='#9876AA'><b>조회된 aplist 없음. getApList해주세요.</b></font>");
            Completable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    () -> scanApListAgain());

        }
    }

    /**
     * Checks only the scan deadline, not interrupted, unlike restartApScan below.
     */
    private void scanApListAgain() {
        listener.onLogReceived("Scan AP List");
        if (!apScanTimedOut) {
            Log.d(TAG, "#621 getApList");

            pluginNetwork.scan(5);
        }
    }

    private void restartApScan() {
        if (!apScanTimedOut && !interrupted) {
            Log.d(TAG, "restart #2 after 1 seconds");

            pluginNetwork.scan(5);
        }
    }

    /**
     * Runs on the io scheduler from requestDatetime, so execute blocks only that thread. It sends
     * a GET for datetime against serverUrl with just an Accept header. An IOException becomes
     * NETWORK_FAILURE without a response; an HTTP error becomes DATETIME_FAILURE and keeps the
     * response. Other exceptions reach onDatetimeError through the Single.
     */
    private ResultDataSet fetchDatetime() {
        String url = RegisterManager.this.serverUrl;
        String apiName = "datetime";
        Response<ResponseBody> response;
        try {
            Headers.Builder builder = new Headers.Builder();
            builder.add("Accept", "application/json");
            Headers headers = builder.build();

            GatewayClient gateway = new GatewayClient(url, headers);

            response = gateway.api.get(apiName).execute();
        } catch (IOException ioException) {
            return new ResultDataSet(false, TriggerOption.NETWORK_FAILURE, null);
        }

        return response.isSuccessful()
                ? new ResultDataSet(true, TriggerOption.DATETIME_SUCCESS, response)
                : new ResultDataSet(false, TriggerOption.DATETIME_FAILURE, response);
    }

    /**
     * Receives whatever fetchDatetime throws besides IOException and reports HTTP_REQUEST_FAIL
     * with the exception message.
     */
    private void onDatetimeError(Throwable throwable) {
        String errMessage = throwable.getMessage();
        Logger2.log(TAG, errMessage);
        listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value,
                ErrorCode.HTTP_REQUEST_FAIL.code, errMessage);
    }

    /**
     * The second half of the login chain, run on the main thread. The parsed server date signs the
     * profile path, and those headers plus the bearer emp token go to the profile request, whose
     * ProfileCallback forwards to completeCallback. If signing throws, the stack trace is printed
     * and GatewayClient gets null headers.
     */
    private void requestDatetime(String empToken, IResponseComplete completeCallback, ResultDataSet result) {
        if (result != null && result.isResult()) {
            Log.d(TAG, "datetime success");

            DatetimeResponse datetimeResponse = (DatetimeResponse) ResponseParser.of(DatetimeResponse.class).parse(result.getResponse());
            if (datetimeResponse != null) {
                String datetime = datetimeResponse.getDate();

                String gatewayUrl = this.serverUrl;
                String command = "/oauth/1.0/users/profile";

                Headers headers = null;
                try {
                    String signature = WifiUtils.createSignature(command, datetime, context);

                    Headers.Builder builder = new Headers.Builder();
                    builder.add("Accept", "application/json");
                    builder.add("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    builder.add("x-lge-oauth-signature", signature);
                    builder.add("x-lge-oauth-date", datetime);
                    builder.add("Authorization", "Bearer " + empToken);
                    builder.add("x-lge-appkey", WifiUtils.getOpConfigValue(context));
                    headers = builder.build();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                GatewayClient gateway = new GatewayClient(gatewayUrl, headers);

                profileCall = gateway.api.getProfile();
                profileCall.enqueue(new ProfileCallback(this, completeCallback));
            } else {
                // The response succeeded but did not parse to a date, so the error carries no
                // detail. A failed fetch below adds the EMP timeout code instead.
                listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.HTTP_REQUEST_FAIL.code, null);
            }
        } else {
            listener.onErrorReceived(ApiCommand.INITIALIZE_THINQ.value, ErrorCode.HTTP_REQUEST_FAIL.code, TimeoutCode.EMP.code);
            Log.d(TAG, "datetime fail");
        }
    }

    /**
     * Starts the fetch and keeps the disposable so stopRegistration can drop the result. The
     * empToken passed in is the one captured for the profile request, even if the field changes
     * later.
     */
    public final void requestDatetime(String empToken, IResponseComplete completeCallback) {
        disposable = Single.fromCallable(() -> fetchDatetime())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> requestDatetime(empToken, completeCallback, result),
                        throwable -> onDatetimeError(throwable));
    }
}
