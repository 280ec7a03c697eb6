/*
 * Runs one device-setup request over Wi-Fi. ConnectModemTask joins the phone to the access point
 * named by ssid. The join result, from the task itself or from the modem receiver, goes through
 * onModemConnectionResult, and on success messageHandler runs the startTCPFor* method chosen by
 * requestFunctionType. Each startTCPFor* method checks that the current network matches ssid,
 * picks a send* variant from the SSID and runs it on a worker thread; the reply goes to
 * tcpResultListener, which routes it to the LogListener by the same requestFunctionType. A
 * separate scan path turns WifiManager scan results into a deduplicated, sorted JSON array for
 * callback.onApListReceived. requestFunctionType, the receivers, timers and tasks are shared
 * mutable fields, so a new request changes how pending replies are routed.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralmerel.rmodule.model.DataSet;

import app.listener.LogListener;
import logging.Logger2;
import app.registration.ApiCommand;
import app.registration.ErrorCode;
import app.wifi.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginNetwork {
  
  
  /**
   * Bound to the Looper of the thread that first loads this class, so that thread needs one.
   */
  public final static Handler mainHandler = new Handler();
  /**
   * The what codes messageHandler understands: run the request for requestFunctionType, report a
   * failed access-point join, and stop a pending Wi-Fi scan.
   */
  public final static int HANDLER_MSG_DO_NETWORK_ACTION = 0x0033;
  public final static int HANDLER_MSG_AP_CONNECT_FAIL = 0x0034;
  public final static int HANDLER_MSG_STOP_WIFI_SCAN = 0x0035;

  // Request function types
  public final static short API_GET_MODEL_INFO = 1;
  /**
   * These values are stored in requestFunctionType, and both messageHandler and tcpResultListener
   * branch on them.
   */
  public final static short API_SET_AP_INFO = 2;
  public final static short API_SET_AIRCON_INIT = 3;
  public final static short API_SET_DEVICE_INFO = 4;
  public final static short API_GET_AP_LIST = 5;
  public final static short API_SET_CERT_INFO = 6;
  public final static short API_RELEASE_DEV = 7;
  public final static short API_CANCEL_SETUP = 8;
  public final static short API_SET_CONFIRM = 9;

  /**
   * Returns the static scanTimes list and recreates it if it was set to null, so callers never get
   * null; every instance shares the same list.
   */
  public final LinkedList<Long> getScanTimes() {
    if (scanTimes == null){
      scanTimes = new LinkedList<Long>();
    }

    return scanTimes;
  }
  
  /**
   * Request timestamps in order; onScanComplete drops the newest entry when a scan reports
   * failure.
   */
  public static LinkedList<Long> scanTimes = new LinkedList<>();
  

  /**
   * Supplies isShutdown(), which the reply listener, the connection listener and
   * startConnectModemTask check first; only the long constructor sets it.
   */
  public DataSet dataSet;
  /**
   * Set while the scan receiver is registered and nulled when it is unregistered;
   * registerWifiScanReceiver uses it as its already-registered guard.
   */
  public WifiScanReceiver wifiScanReceiver = null;
  public WifiScanReceiver pendingReceiver = null;
  
  /**
   * Registered by ConnectModemTask when the join has to wait, and removed by
   * unRegisterModemConnectionReceiver at the start of every join result.
   */
  public WifiStateReceiver modemReceiver = null;
  public String cachedSsid = null;
  public String pendingData = null;
  
  /**
   * Passed to WifiUtils.scanResultsToJson together with the sorted entries when the access-point
   * list is built.
   */
  public int resultLimit;

  public String ssid;
  public String productId;
  public String userId;
  public boolean hasPassword = false;
  public String apSsid;
  /**
   * Decides both which request messageHandler starts and how tcpResultListener routes its reply.
   * ConnectModemTask's constructor overwrites it, so starting a second task before the first reply
   * arrives reroutes that reply.
   */
  public short requestFunctionType;
  public String password;
  public String apKey;
  public String apSecurityType;
  public String apChannel;
  public String apCountry;
  public String apRegionCode;
  public String apSecurityKey;
  public String apHostName;
  public String apRegion;
  public String apBand;
  public String certPath;
  public String certKey;
  public String certPassword;
  public String deviceMode;
  public String apDhcpMode;
  public String deviceVersion;
  public String confirmCode;
  public String deviceRegion;

  /**
   * Receives every log line, result and error. It is null after the one-argument constructor, so
   * it must be assigned before any request or scan runs.
   */
  public LogListener callback;

  public final Context context;
  /**
   * Polls for the default network after a join that reported connected but not yet default;
   * onModemConnectionResult cancels and clears it on every result.
   */
  public WaitDefaultNetworkTask modemResultTask;

  /**
   * Watchdog for the access-point join. ConnectModemTask schedules it for 20 seconds, and
   * stopModemConnectionTimer cancels it on success or failure.
   */
  public Timer modemConnectionTimer;
  /**
   * Cancelled and cleared in onScanComplete.
   */
  public Timer wifiScanTimer;
  /**
   * Holds the most recent worker thread started by a startTCPFor* method; each start replaces the
   * reference without stopping the previous thread.
   */
  public Thread workerThread = null;
  
  /**
   * Reports a failure from the runWifiScanTask pipeline under the product-registration command,
   * with the unknown error code and the throwable's message.
   */
  private void reportError(Throwable e) {
    callback.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value,
                             ErrorCode.UNKNOWN.code,
                             e.getMessage());
  }

  /**
   * Static, so every instance shares it. Each scanWifiResults call replaces it, and it holds one
   * entry per SSID.
   */
  public static ArrayList<ScoredEntry> scoredEntries;

  /**
   * Comparator on RS for sorting. WifiManager.compareSignalLevel is negative when the first level
   * is weaker, so Collections.sort puts weaker entries first.
   */
  public static int compareSignalStrength(ScoredEntry lhs, ScoredEntry rhs) {
    return WifiManager.compareSignalLevel(lhs.RS, rhs.RS);
  }
  
  /**
   * Runs on the Looper of the thread that built this object. The request, failure and scan-stop
   * steps all arrive here, so their callbacks run on that thread.
   */
  public final Handler messageHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case HANDLER_MSG_STOP_WIFI_SCAN:
          // The listener is detached before the receiver is unregistered, so the receiver keeps no
          // path back into this object.
          if (wifiScanReceiver != null) {
            wifiScanReceiver.listener = null;
            unregisterWifiScanReceiver();
          }
          break;
        case HANDLER_MSG_AP_CONNECT_FAIL:
          callback.onLogReceived("#312 handleMessage: HANDLER_MSG_AP_CONNECT_FAIL");
          String uiStringMessage = "";
          Bundle data = msg.getData();
          uiStringMessage = data.getString("ssid");
          // Reports the failed join with a fixed message under the current requestFunctionType.
          callback.onRequestError("Fail to connect..", requestFunctionType);
    
          break;
        case HANDLER_MSG_DO_NETWORK_ACTION:
          // Taken from the application context; each startTCPFor* branch reads the current SSID
          // through it before sending.
          WifiManager wim =
              (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
          // msg.obj carries the data string from onModemConnectionResult and is read only by the
          // set-AP and set-device-info requests. The other types ignore it, and an unmatched type
          // does nothing.
          if (requestFunctionType == API_GET_MODEL_INFO) {
            startTCPForGetModelInfo(wim);
          } else if (requestFunctionType == API_SET_AP_INFO) {
            startTCPForSetApInfo(wim, (String) msg.obj);
          } else if (requestFunctionType == API_SET_AIRCON_INIT) {
            startTCPForSetAirconInit(wim);
          } else if (requestFunctionType == API_SET_DEVICE_INFO) {
            startTCPForSetDeviceInfo(wim, (String) msg.obj);
          } else if (requestFunctionType == API_GET_AP_LIST) {
            startTCPForGetApList(wim);
          } else if (requestFunctionType == API_SET_CERT_INFO) {
            startTCPForSetCertInfo(wim);
          } else if (requestFunctionType == API_SET_CONFIRM) {
            startTCPForSetConfirm(wim);
          } else if (requestFunctionType == API_RELEASE_DEV) {
            startTCPForReleaseDev(wim);
          } else if (requestFunctionType == API_CANCEL_SETUP) {
            startTCPForCancelSetup(wim);
          }
          break;
        default:
          break;
      }
    
      return true;
    }

  });

  /**
   * Only reports an error. It fires when posted to a Handler, and it reads requestFunctionType
   * when it runs, not when it is posted.
   */
  public final Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      callback.onRequestError("#547 E_NPM_005_N_002: TIMEOUT", requestFunctionType);
    }
  };
  
  /**
   * Sets only the context. callback, dataSet, ssid and the other request fields stay null, yet the
   * listeners here dereference callback and dataSet.
   */
  public PluginNetwork(Context context) {
    this.context = context;
  }
  
  /**
   * Copies every setup parameter into its field and takes dataSet from DataSet.getInstance(), so
   * the shutdown checks read that object's state.
   */
  public PluginNetwork(String ssid,
                       String productId,
                       String userId,
                       boolean hasPassword,
                       String password,
                       String apSsid,
                       String apKey,
                       String apSecurityType,
                       String apChannel,
                       String apRegion,
                       String apCountry,
                       String apBand,
                       String apRegionCode,
                       String apSecurityKey,
                       String apHostName,
                       String apDhcpMode,
                       String certPath,
                       String certKey,
                       String certPassword,
                       String deviceMode,
                       String deviceRegion,
                       String deviceVersion,
                       String confirmCode,
                       Context context,
                       LogListener callback) {
    this.ssid = ssid;
    this.productId = productId;
    this.userId = userId;
    this.hasPassword = hasPassword;
    this.password = password;
    this.apSsid = apSsid;
    this.apKey = apKey;
    this.apSecurityType = apSecurityType;
    this.apChannel = apChannel;
    this.apBand = apBand;
    this.apRegion = apRegion;
    this.apCountry = apCountry;
    this.apRegionCode = apRegionCode;
    this.apSecurityKey = apSecurityKey;
    this.apHostName = apHostName;
    this.certPath = certPath;
    this.certKey = certKey;
    this.certPassword = certPassword;
    this.apDhcpMode = apDhcpMode;
    this.deviceMode = deviceMode;
    this.deviceRegion = deviceRegion;
    this.deviceVersion = deviceVersion;
    this.confirmCode = confirmCode;
    this.context = context;
    this.callback = callback;
    this.dataSet = DataSet.getInstance();
  }
  
  /**
   * Central join-result handler. It first drops the connection receiver and any default-network
   * poll, so those stop delivering results, then branches three ways. Connected and default: the
   * watchdog stops and DO_NETWORK_ACTION is posted one second later with data as msg.obj.
   * Connected but not default: a WaitDefaultNetworkTask polls for up to five seconds. Not
   * connected: the watchdog stops and AP_CONNECT_FAIL is posted at once.
   */
  public final void onModemConnectionResult(boolean isConnected, boolean modemState, String data) {
    unRegisterModemConnectionReceiver();
    
    if (modemResultTask != null) {
      Logger2.warning("PluginNetwork", "stopModemResultTask");
      modemResultTask.cancel(true);
    }
    modemResultTask = null;
    callback.onLogReceived("#871 modemConnectionResult isConnected: " + isConnected + ", isDefaultNetworkActive:" + modemState + ", data:" +  data);
    if (isConnected && modemState) {
      stopModemConnectionTimer();
      callback.onLogReceived("#304 Connected " + ssid);
      Message message = messageHandler.obtainMessage(HANDLER_MSG_DO_NETWORK_ACTION);
      if (data != null) {
        message.obj = data;
      }
      // Posted with a 1000 ms delay. For example, onSuccess with SSID X arrives here with data X,
      // and X reaches the set-AP or set-device-info request as msg.obj.
      messageHandler.sendMessageDelayed(message, 1000);
    } else if (isConnected) { // && !modemState
      // modemResultTask was nulled above, so this check always passes and a new poll starts. Its
      // onPostExecute calls back here with both flags true.
      if (modemResultTask == null) {
        Logger2.warning("PluginNetwork", "startModemResultTask");
        modemResultTask = new WaitDefaultNetworkTask(data);
        modemResultTask.execute();
      }
    } else {
      // The watchdog is stopped before the failure message is queued.
      stopModemConnectionTimer();
      Message message = messageHandler.obtainMessage(HANDLER_MSG_AP_CONNECT_FAIL);
      if (data != null) {
        message.obj = data;
      }
      messageHandler.sendMessage(message);
    }
  }

  /**
   * Adds the default-network state from WifiUtils, so onModemConnectionResult can tell a bare join
   * from one whose network is default. ConnectModemTask.onPostExecute calls it when the background
   * step returned true.
   */
  public static void notifyModemConnected(PluginNetwork pluginNetwork, boolean isConnected, String data) {
    pluginNetwork.onModemConnectionResult(isConnected, WifiUtils.isDefaultNetworkEnabled(pluginNetwork.context), data);
  }

  /**
   * Receives replies from every send* method and the locally built not-connected errors. The
   * checks run in order. Shutdown stops everything. Null means no reply and becomes a
   * fail-to-connect error. Any error_msg text in the serialized JSON becomes a request error.
   * TCP_DISCONNECT is dropped silently. Anything else is routed by requestFunctionType.
   */
  public final ResponseCallback tcpResultListener = new ResponseCallback() {
    public void onJsonResult(final JSONObject jsonObject) {
      callback.onLogReceived("#302 ");
      
      if (dataSet.isShutdown()) {
        callback.onLogReceived("#303 dataSet.isShutdown()");
        return;
      }

      if (jsonObject == null) {
        callback.onLogReceived("#304 Fail to connect..");
        callback.onRequestError("Fail to connect..", requestFunctionType);
        return;
      } else if(jsonObject.toString().contains("error_msg")) {
        Log.d("PluginNetwork", "#223");
        callback.onLogReceived("#309 jsonObject.toString():" + jsonObject.toString());
        callback.onRequestError(jsonObject, requestFunctionType);
      } else if(jsonObject.toString().contains("TCP_DISCONNECT")) {
        callback.onLogReceived("#304 TCP_DISCONNECT");
        return;
      } else {
        callback.onLogReceived("#305 mRequestFunctionType:" + requestFunctionType);
        // Success routing. API_SET_AIRCON_INIT and API_SET_CONFIRM have no branch here, so their
        // replies are only logged.
        if (requestFunctionType == API_GET_MODEL_INFO) {
          callback.onProductInfoReceived(jsonObject);
        } else if (requestFunctionType == API_SET_AP_INFO) {
          callback.onLogReceived("#539 REQUEST_FUNCTION_TYPE_SETAPINFO");
          callback.onSetApInfoResult(jsonObject.toString());
        } else if (requestFunctionType == API_SET_CERT_INFO) {
          callback.onLogReceived("#541 REQUEST_FUNCTION_TYPE_SETCERTINFO");
          callback.onSetCertInfoResult(jsonObject.toString());
        } else if (requestFunctionType == API_RELEASE_DEV) {
          callback.onLogReceived("#542 REQUEST_FUNCTION_TYPE_RELEASEDEV");
          callback.onReleaseDevFinished(jsonObject.toString());
        } else if (requestFunctionType == API_GET_AP_LIST) {
          callback.onLogReceived("#543 REQUEST_FUNCTION_TYPE_GETAPLIST");
          callback.onApListFromModemReceived(jsonObject.toString());
        } else if (requestFunctionType == API_SET_DEVICE_INFO) {
          callback.onLogReceived("#544 REQUEST_FUNCTION_TYPE_SETDEVICEINFO");
          callback.onSetDeviceInfoFinished();
        } else if (requestFunctionType == API_CANCEL_SETUP) {
          callback.onLogReceived("#545 REQUEST_FUNCTION_TYPE_CANCELSETUP");
          callback.onCancelSetupFinished();
        }
        return;
      }
    }
    
    // Passes plain-text replies through only for set-AP and get-AP-list. For set-device-info the
    // text is dropped and only completion is signalled, and the other types get no callback.
    public void onStringResult(String error) {
      if (dataSet.isShutdown()) {
        return;
      }

      if(requestFunctionType == API_SET_AP_INFO){
        callback.onSetApInfoResult(error);
      } else if (requestFunctionType == API_GET_AP_LIST) {
        callback.onApListFromModemReceived(error);
      } else if (requestFunctionType == API_SET_DEVICE_INFO) {
        callback.onSetDeviceInfoFinished();
      }
    }
  };

  /**
   * A second call while a receiver is registered returns without adding another. The scan listener
   * is attached before registration, so the first broadcast already has a target.
   */
  public final void registerWifiScanReceiver() {
    if (wifiScanReceiver != null) {
      return;
    }

    IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    wifiScanReceiver = new WifiScanReceiver();
    wifiScanReceiver.listener = wifiScanListener;
    context.registerReceiver(wifiScanReceiver, filter);
    
    Logger2.warning("PluginNetwork", "registerWifiScanReceiver");
  }

  /**
   * Repeated calls do nothing extra: the null check and the swallowed IllegalArgumentException
   * cover an already-removed receiver, and clearing the field lets registerWifiScanReceiver create
   * a fresh one.
   */
  public void unregisterWifiScanReceiver() {
    Logger2.warning("PluginNetwork", "unRegisterWifiScanReceiver");
    if (wifiScanReceiver != null) {
      Logger2.warning("PluginNetwork", "unRegisterWifiScanReceiver");
  
      try {
        context.unregisterReceiver(wifiScanReceiver);
      } catch (IllegalArgumentException e) {
        // Receiver was already unregistered
      }
      wifiScanReceiver = null;
    }
  }
  
  /**
   * Copies the field to a local and detaches its listener, so no further connection events reach
   * modemConnectionListener, then unregisters. The field is nulled so the next ConnectModemTask
   * registers a new receiver.
   */
  public void unRegisterModemConnectionReceiver() {
    if ( modemReceiver != null) {
      Logger2.warning("PluginNetwork", "unRegisterModemConnectionReceiver");
      WifiStateReceiver receiver = modemReceiver;
      receiver.listener = null;
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        // Receiver was already unregistered
      }
      modemReceiver = null;
    }
  }
  
  /**
   * Only onScanComplete acts; errors and network changes from the scan receiver are ignored.
   */
  public final WifiScanReceiver.ScanListener wifiScanListener = new WifiScanReceiver.ScanListener() {
    @Override
    public void onError() {
    }
    
    @Override
    public void onNetworkChanged(Context context, NetworkInfo ni) {
    }
    
    // Stops the scan timer and removes any queued stop-scan message, so neither fires after
    // results are in. It then trims the scan-time history on failure, builds and reports the list,
    // and detaches and unregisters the receiver.
    @Override
    public void onScanComplete(final boolean result) {
      Logger2.info("PluginNetwork", "stopWifiScanTimer");
      if (wifiScanTimer != null) {
        wifiScanTimer.cancel();
      }
      wifiScanTimer = null;

      Logger2.debug("PluginNetwork", "stopOnGoingWifiScanTimer");
      if (messageHandler.hasMessages(HANDLER_MSG_STOP_WIFI_SCAN)) {
        messageHandler.removeMessages(HANDLER_MSG_STOP_WIFI_SCAN);
      }

      // A failed scan drops its newest recorded timestamp; for example, [t1, t2] becomes [t1]. The
      // size check already rules out NoSuchElementException from getLast.
      if (!result) {
        // Drop the last recorded scan request time
        LinkedList<Long> scanTimes = getScanTimes();
        if (scanTimes.size() != 0) {
          try {
            Long scanTime = scanTimes.getLast();
            scanTimes.removeLast();
            Logger2.debug("PluginNetwork", "removeRestrictedLastScanRequestByFW lastScanTime=" + scanTime);
          } catch (NoSuchElementException e) {
            Logger2.info("PluginNetwork", "removeRestrictedLastScanRequestByFW  removeLast error");
          }
        }
      }
  
      // The array is null when JSON building failed, and onApListReceived is then called with
      // null.
      JSONArray jsonArray = scanWifiResults();
      
      Log.d("PluginNetwork", "#630 mWifiScanListener");
      callback.onApListReceived(jsonArray);
      if (wifiScanReceiver != null) {
        wifiScanReceiver.listener = null;
      }
      unregisterWifiScanReceiver();
    }
  };
  
  /**
   * Reads the latest WifiManager scan results, skips empty-SSID and EAP networks, keeps one entry
   * per SSID and sorts by signal. It hands the entries with resultLimit to
   * WifiUtils.scanResultsToJson. On JSONException it reports an unknown error and returns null;
   * other exceptions propagate to the caller.
   */
  public final JSONArray scanWifiResults() {
    JSONArray resultArr = null;
    try {
      WifiManager wifiManager =
          (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      List<ScanResult> rawResults = wifiManager.getScanResults();
      // The static list is replaced, not cleared, so a list handed out earlier keeps its contents.
      scoredEntries = new ArrayList<>();
      
      for (int i = 0; i < rawResults.size(); i++) {
  
        String label = rawResults.get(i).SSID;
        String networkCapabilities = rawResults.get(i).capabilities;
        String macAddress = rawResults.get(i).BSSID;
        int signalStrength = rawResults.get(i).level;
        // The frequency in MHz is stored as position and drives the duplicate rule below.
        int status = rawResults.get(i).frequency;

        // Results with a null or empty SSID, or with EAP in their capabilities, never become
        // entries.
        if (label == null || label.isEmpty() || networkCapabilities.contains("EAP")) {
          continue;
        }

        String type = WifiUtils.getSecurityType(networkCapabilities);
        String applicableMode = WifiUtils.getCipherType(type, networkCapabilities);
        
        // Keep a single entry per SSID
        boolean isDuplication = false;
        // Duplicate rule, with the frequency stored as position. The stored entry stays when it is
        // below 3000 MHz with RS at least the new level, or when the new result is at or above
        // 3000 MHz; otherwise it is replaced. For example, stored 2437 at -60 with new 5180 at -40
        // keeps the stored entry, and stored 2437 at -60 with new 2412 at -50 replaces it. Removal
        // is followed at once by break, so the iterator is never advanced after a change.
        for (ScoredEntry scoredEntry : scoredEntries) {
  
          if (scoredEntry.SSID.equals(label)) {
            if ((scoredEntry.position <= 3000 &&
                 scoredEntry.RS >= signalStrength) ||
                status >= 3000) {
              isDuplication = true;
              break;
            } else {
              scoredEntries.remove(scoredEntry);
              break;
            }
          }
        }

        // A new or replacing entry also keeps the raw capabilities string and the frequency.
        if (!isDuplication) {
          ScoredEntry scoredEntry = new ScoredEntry(label, type, signalStrength, applicableMode, macAddress);
          scoredEntry.result = networkCapabilities;
          scoredEntry.position = status;
          scoredEntries.add(scoredEntry);
        }
      }
      
      // Sorts the static list in place before conversion.
      Collections.sort(scoredEntries, PluginNetwork::compareSignalStrength);

      JSONArray jArray = WifiUtils.scanResultsToJson(scoredEntries, resultLimit);

      // Builds a new array holding the same JSON objects as the one from WifiUtils.
      resultArr = new JSONArray();
      for (int i = 0; i < jArray.length(); i++) {
        resultArr.put(jArray.getJSONObject(i));
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
      Log.d("PluginNetwork", "#883");
      callback.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value,
                               ErrorCode.UNKNOWN.code,
                               ex.getMessage());
      resultArr = null;
    }
    
    return resultArr;
  }

  /**
   * Pattern shared by the startTCPFor* methods: wrap the current SSID in double quotes, test
   * whether it contains ssid, then start the request on a daemon worker thread or feed a local
   * not-connected error to tcpResultListener. The test is a substring match, so ssid X also
   * matches a current network named X_2, and a null ssid throws NullPointerException.
   */
  public final void startTCPForCancelSetup(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForCancelSetup");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      workerThread = new Thread(this::sendCancelSetupRequest);
      workerThread.setDaemon(true);
      workerThread.start();
    } else {
      // Built by concatenation, so an ssid containing a double quote or backslash can make parsing
      // fail. jsonObject then stays null and the listener reports Fail to connect.. instead.
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }
  
      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * Unlike cancel-setup, a connected SSID that WifiUtils does not report as supported returns with
   * no callback at all.
   */
  public final void startTCPForReleaseDev(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForReleaseDev");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      if (!WifiUtils.isSupportedDevice(context, ssid)) {
        return;
      }

      workerThread = new Thread(this::sendReleaseDevRequest);
      workerThread.setDaemon(true);
      workerThread.start();
    } else {
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * Runs on a plain non-daemon thread and leaves workerThread unchanged, unlike the other senders.
   */
  public final void startTCPForSetConfirm(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForSetConfirm");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      if (!WifiUtils.isSupportedDevice(context, ssid)) {
        return;
      }
      new Thread(this::sendSetConfirmRequest).start();
    } else {
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * A connected but unsupported SSID gets no request and no callback, as in release-dev.
   */
  public final void startTCPForSetCertInfo(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForSetCertInfo");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      if (!WifiUtils.isSupportedDevice(context, ssid)) {
        return;
      }

      workerThread = new Thread(this::sendSetCertInfoRequest);
      workerThread.setDaemon(true);
      workerThread.start();
    } else {
      Logger2.info("PluginNetwork", "startTCPForSetCertInfo Not connected");
      
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }

  /**
   * Chooses the request by SSID family. Supported devices get apScanList, other known product
   * SSIDs get getApList, and anything else returns silently.
   */
  public final void startTCPForGetApList(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForGetApList");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if (isConnect){
      if (WifiUtils.isSupportedDevice(context, ssid)) {
        workerThread = new Thread(this::sendApScanListRequest);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (WifiUtils.isKnownProductSsid(context, ssid)) {
        workerThread = new Thread(this::sendGetApListRequest);
        workerThread.setDaemon(true);
        workerThread.start();
      } else {
        return;
      }
    } else {
      Logger2.info("PluginNetwork", "startTCPForGetApList Not connected");
      
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * Both conditions must hold, so a connected SSID that is not a known product is reported as Not
   * connected, the same as a different network. data is the msg.obj string, captured by the worker
   * lambda.
   */
  public final void startTCPForSetDeviceInfo(WifiManager wim, String data) {
    Logger2.info("PluginNetwork", "startTCPForSetDeviceInfo");
    callback.onLogReceived("#386 startTCPForSetDeviceInfo");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect && WifiUtils.isKnownProductSsid(context, ssid)) {
      workerThread = new Thread( () -> sendSetDeviceInfoRequest(data));
      workerThread.setDaemon(true);
      workerThread.start();
    } else {
      Logger2.info("PluginNetwork", "startTCPForSetDeviceInfo Not connected, current ssid : " + currentSSID);

      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }

  /**
   * The checks run in order, so an SSID that is both supported and a known product takes the
   * setDeviceInit branch; the log lines call these the 2.0 and 1.0 paths.
   */
  public final void startTCPForSetAirconInit(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForSetAirconInit");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    Logger2.info("PluginNetwork", "startTCPForSetAirconInit - currentSSID : " + currentSSID + " mSSID : " + ssid + " isConnect : " + isConnect);
    if(isConnect && WifiUtils.isSupportedDevice(context, ssid)) {
      Logger2.info("PluginNetwork", "startTCPForSetAirconInit - 2.0 logic");
    
      workerThread = new Thread(this::sendSetDeviceInitRequest);
      workerThread.setDaemon(true);
      workerThread.start();
    } else if (isConnect && WifiUtils.isKnownProductSsid(context, ssid)) {
      Logger2.info("PluginNetwork", "startTCPForSetAirconInit - 1.0 logic");
    
      workerThread = new Thread(this::sendDeviceInitRequest);
      workerThread.setDaemon(true);
      workerThread.start();
    } else {
      Logger2.info("PluginNetwork", "startTCPForSetAirconInit Not connected, current ssid : " + currentSSID);
    
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    
      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * Branch order matters: the supported-device check comes first, then two fixed SSID substrings
   * with their own senders, then the known-product fallback. A connected SSID that matches none of
   * them starts nothing and reports nothing.
   */
  public final void startTCPForGetModelInfo(WifiManager wim) {
    Logger2.info("PluginNetwork", "startTCPForGetModelInfo");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      if (WifiUtils.isSupportedDevice(context, ssid)) {
        workerThread = new Thread(this::sendGetDeviceInfoRequest);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (ssid.contains("LG_HOMBOT")){
        workerThread = new Thread(this::sendDeviceInfoRequestDelayed);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (ssid.contains("LG_Smart_")) {
        workerThread = new Thread(this::sendDeviceInfoRequestLgSmart);
      
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (WifiUtils.isKnownProductSsid(context, ssid)) {
        workerThread = new Thread(this::sendDeviceInfoRequestLegacy);
        workerThread.setDaemon(true);
        workerThread.start();
      }
    } else {
      Logger2.info("PluginNetwork", "startTCPForGetModelInfo Not connected , current ssid : " + currentSSID);
      
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }

  /**
   * Same branch order as the model-info request; here the fallback passes the msg.obj data string
   * to sendApInfoRequest.
   */
  public final void startTCPForSetApInfo(WifiManager wim, String data) {
    
    Logger2.info("PluginNetwork", "startTCPForSetApInfo");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    boolean isConnect = currentSSID.contains(ssid);
    if(isConnect) {
      if (WifiUtils.isSupportedDevice(context, ssid)) {
        workerThread = new Thread(this::sendSetApInfoRequest);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (ssid.contains("LG_HOMBOT")) {
        workerThread = new Thread(this::sendApInfoRequestHombot);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (ssid.contains("LG_Smart_")) {
        workerThread = new Thread(this::sendApInfoRequestLgSmart);
        workerThread.setDaemon(true);
        workerThread.start();
      } else if (WifiUtils.isKnownProductSsid(context, ssid)) {
        workerThread = new Thread( () -> sendApInfoRequest(data));
        workerThread.setDaemon(true);
        workerThread.start();
      }
    } else {
      Logger2.info("PluginNetwork", "startTCPForSetApInfo Not connected , current ssid : " + currentSSID);
      String response = "{\"error_msg\":\"Not connected " + ssid + "\"}";
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      tcpResultListener.onJsonResult(jsonObject);
    }
  }
  
  /**
   * Sends the named command through connectT2 with only the identity fields and hasPassword
   * filled; the reply goes to tcpResultListener.
   */
  private void sendCancelSetupRequest() {
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.connectT2(callback, tcpResultListener,
                               "cancelSetup",
                               productId,
                               userId, ssid, null, null, null, null, null, hasPassword, null, null, null, null, null, null, null, context);
  }
  
  private void sendReleaseDevRequest() {
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.connectT2(callback, tcpResultListener,
                               "releaseDev",
                               productId,
                               userId, ssid, null, null, null, null, null, hasPassword, null, null, null, null, null, null, null, context);
    
  }
  
  /**
   * Unlike the other connectT2 requests, this also passes the region code, security key, device
   * mode, region, version and confirmCode.
   */
  private void sendSetConfirmRequest() {
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.connectT2(callback, tcpResultListener,
                               "setConfirm",
                               productId,
                               userId, ssid, null, null, null, apRegionCode, apSecurityKey, hasPassword, null, null, null, deviceMode, deviceRegion, deviceVersion, confirmCode, context);
    
  }
  
  /**
   * Fills the three certificate slots that the other connectT2 calls leave null.
   */
  private void sendSetCertInfoRequest() {
    new NetworkPlugin().connectT2(callback, tcpResultListener,
                               "setCertInfo",
                               productId,
                               userId, ssid, null, null, null, null, null, hasPassword, certPath, certKey, certPassword,
                               null, null, null, null, context);
  }
  
  /**
   * Returns with no callback when apSsid, apKey or apSecurityType is null, so the request produces
   * no reply at all.
   */
  private void sendApInfoRequestLgSmart() {
    if (apSsid == null || apKey == null || apSecurityType == null) {
      return;
    }
    
    new NetworkPlugin().connectAndSend(tcpResultListener,
                                       "apinfo",
                                       productId,
                                       userId, apSsid, apKey, apSecurityType, apCountry, apRegionCode, apSecurityKey, hasPassword, null, null,
                                       null, null, context);
    
  }
  
  /**
   * Has no null check on the AP fields and sends every AP parameter, including channel, band and
   * DHCP mode, through sendRkWifiConfig.
   */
  private void sendApInfoRequestHombot() {
    
    new NetworkPlugin().sendRkWifiConfig(tcpResultListener,
                                       "apInfo",
                                       productId,
                                       userId, apSsid, apKey, apSecurityType, apChannel, apRegion, apCountry, apBand, apRegionCode, apSecurityKey, hasPassword, apDhcpMode, context);
  }
  
  /**
   * Sends the AP credentials plus the msg.obj data string and apHostName through connectDevice,
   * behind the same null guard as the other AP senders.
   */
  private void sendApInfoRequest(String data) {
    if (apSsid == null || apKey == null || apSecurityType == null) {
      return;
    }
    
    new NetworkPlugin().connectDevice(callback, tcpResultListener,
                                     "apinfo",
                                     productId,
                                     userId, apSsid, apKey, apSecurityType, data, apHostName, null, hasPassword, context);
    
  }

  private void sendSetApInfoRequest() {
    if (apSsid == null || apKey == null || apSecurityType == null) {
      return;
    }
    
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.connectT2(callback, tcpResultListener,
                               "setApInfo",
                               productId,
                               userId, apSsid, apKey, apSecurityType, apCountry, apRegionCode, apSecurityKey, hasPassword, null, null, null, null, null, null, null, context);
  }
  
  private void sendDeviceInfoRequestLegacy() {
    new NetworkPlugin().connectDevice(callback, tcpResultListener,
                                     "deviceinfo",
                                     productId,
                                     userId, null, null, null, null, null, null, hasPassword, context);
    
  }
  
  private void sendDeviceInfoRequestLgSmart() {
    new NetworkPlugin().connectAndSend(tcpResultListener,
                                       "deviceinfo",
                                       productId,
                                       userId, null, null, null, null, null, null, hasPassword, null, null,
                                       null, deviceMode, context);
  }
  
  /**
   * Sleeps five seconds on the worker thread before sending. An interrupt only prints the trace,
   * and the request is still sent.
   */
  private void sendDeviceInfoRequestDelayed() {
    try {
      Thread.sleep(5000); // 5 sec
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.sendRkWifiConfig(tcpResultListener,
                                       "deviceInfo",
                                       productId,
                                       userId, null, null, null, null, null, null, null, null, null, hasPassword, null, context);
  }
  
  /**
   * Carries the same fields as setConfirm except confirmCode.
   */
  private void sendGetDeviceInfoRequest() {
    NetworkPlugin networkPlugin = new NetworkPlugin();
    networkPlugin.connectT2(callback, tcpResultListener,
                               "getDeviceInfo",
                               productId,
                               userId, ssid, null, null, null, apRegionCode, apSecurityKey, hasPassword, null, null, null, deviceMode, deviceRegion, deviceVersion, null, context);

  }
  
  private void sendGetApListRequest() {
    new NetworkPlugin().connectDevice(callback, tcpResultListener,
                                     "getApList",
                                     productId,
                                     userId, null, null, null, null, null, null, hasPassword, context);
  }
  
  /**
   * Logs from the worker thread, then asks a supported device for its scanned AP list, sending
   * region and mode fields. tcpResultListener routes the reply to onApListFromModemReceived.
   */
  private void sendApScanListRequest() {
    NetworkPlugin networkPlugin = new NetworkPlugin();
    callback.onLogReceived("#313 ConnectionModule startTCPForGetApList");
    
    networkPlugin.connectT2(callback, tcpResultListener,
                               "apScanList",
                               productId,
                               userId, ssid, null, null, null, apRegionCode, apSecurityKey, hasPassword,
                               null, null, null, null, null, deviceMode, deviceRegion, context);
  }

  private void sendDeviceInitRequest() {
    new NetworkPlugin().connectDevice(callback, tcpResultListener,
                                     "deviceinit",
                                     productId,
                                     userId, null, null, null, null, null, null, hasPassword, context);
  }
  
  private void sendSetDeviceInitRequest() {
    new NetworkPlugin()
        .connectT2(callback, tcpResultListener, "setDeviceInit", productId, userId,
                ssid, null, null, null, null, null,
                hasPassword,null, null, null, null, null, null, null, context);
  }
  
  /**
   * apSecurityKey goes in the slot after data, and the AP credential slots stay null.
   */
  private void sendSetDeviceInfoRequest(String data) {
    new NetworkPlugin()
            .connectDevice(callback, tcpResultListener, "setdeviceinfo", productId, userId,
                    null, null, null, data, null, apSecurityKey,
                    hasPassword, context);
  
  }

  /**
   * Runs on the main thread through observeOn. resultArr is non-null here, because a null from
   * scanWifiResults makes the Maybe complete empty instead.
   */
  private void onScanResultsReady(JSONArray resultArr) {
    Log.d("PluginNetwork", "startScanResultsTimer end #2 after 1 sec");
    Logger2.info("PluginNetwork", "#9 startScanResultsTimer resultArr.length():" + resultArr.length());
    callback.onApListReceived(resultArr);
  }

  /**
   * Reached when scanWifiResults returned null; its JSON error was already reported inside it.
   */
  private void onScanTimerComplete() {
  }

  /**
   * The returned Disposable is not stored, so nothing here cancels the pending scan.
   */
  public final void startScanResultsTimer() {
    Logger2.debug("PluginNetwork", "startScanResultsTimer");
    // Collect the scan results once, one second from now
    Completable
        .timer(1L, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> runWifiScanTask());
  }
  
  /**
   * scanWifiResults runs on an io thread, and its result or error arrives on the main thread.
   * Exceptions other than JSONException, for example from getScanResults, reach reportError.
   */
  private void runWifiScanTask() {
    Maybe.fromCallable(this::scanWifiResults)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onScanResultsReady, this::reportError, this::onScanTimerComplete);
  }

  /**
   * Static setter that returns the value it stored; ConnectModemTask's constructor uses it.
   */
  public static short setRequestFunctionType(PluginNetwork pluginNetwork, short requestFunctionType) {
    pluginNetwork.requestFunctionType = requestFunctionType;
    return requestFunctionType;
  }

  /**
   * Does nothing after shutdown. Otherwise the task's constructor sets requestFunctionType before
   * execute. synchronized only orders task creation; the task itself runs later on AsyncTask's
   * threads.
   */
  public final synchronized void startConnectModemTask(short requestFunctionType, String data) {
    if (dataSet.isShutdown()) {
      return;
    }
    new ConnectModemTask(requestFunctionType, data).execute();
  }

  /**
   * Receives events from the modem WifiStateReceiver. Both paths go through
   * onModemConnectionResult, and success passes the SSID it was given as the data string.
   */
  public final WifiStateReceiver.ConnectionListener modemConnectionListener = new WifiStateReceiver.ConnectionListener() {
    @Override
    public void onFailure() {
      if (dataSet.isShutdown()) {
        return;
      }
      onModemConnectionResult(false, false, null);
    }
    
    @Override
    public void onSuccess(String connectedSsid) {
      if (dataSet.isShutdown()) {
        return;
      }
      onModemConnectionResult(true, true, connectedSsid);
    }
  };
  
  public final Handler timerHandler = new Handler();
  /**
   * Synchronized with the scheduling block in ConnectModemTask, so a stop cannot interleave with
   * the timer being replaced. The field is nulled even when it was already null.
   */
  public synchronized void stopModemConnectionTimer() {
    if (modemConnectionTimer != null) {
      Logger2.info("PluginNetwork", "stopModemConnectionTimer");
      modemConnectionTimer.cancel();
    }
    modemConnectionTimer = null;
  }
  
  
  /**
   * Joins the device access point. onPreExecute binds to Wi-Fi for ssid. doInBackground either
   * confirms an existing join, or registers the receiver, arms the 20-second watchdog and calls
   * connectModem. onPostExecute reports only when the background step returned true.
   */
  public class ConnectModemTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Held weakly, but dataHolder keeps the value reachable while the task exists. Null
     * data then travels on as absent message data.
     */
    public final WeakReference<String> ssidRef;
    private final String dataHolder;
    
    
    /**
     * Sets requestFunctionType on the outer object at construction, so the type is replaced even
     * if the task never executes.
     */
    public ConnectModemTask(short type, String data) {
      super();

      dataHolder = data;
      ssidRef = new WeakReference<>(data);
      setRequestFunctionType(PluginNetwork.this, type);
    }

    @Override
    public void onPreExecute() {
      Log.d("PluginNetwork", "ConnectModem");
  
      WifiUtils.bindToWifiNetwork(context, true, ssid);
  
      callback.onLogReceived(
          "<font color='#6897BB'>#305 Connect Modem! start</font> mRequestFunctionType: " + requestFunctionType);
    }
    
    @Override
    public Boolean doInBackground(Void... voids) {
      boolean isCurrentModel = true;
  
      WifiManager wim =
          (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      
      String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
      
      // Maps the SupplicantState to a DetailedState; CONNECTED and OBTAINING_IPADDR both count as
      // joined below.
      NetworkInfo.DetailedState ni_ds = WifiInfo.getDetailedStateOf(wim.getConnectionInfo().getSupplicantState());
      callback.onLogReceived("#307 <font color='#6897BB'><b>currentSSID:</b></font> <b>" + currentSSID + "</b>, "
          + "<font color='#6897BB'><b>mSSID:</b></font> <b>" + ssid + "</b> <font color='#6897BB'><b>ni_ds:</b></font> " + ni_ds);
      
      // When already joined to ssid, the method returns true without touching receivers or the
      // timer, and onPostExecute then asks notifyModemConnected about the default network.
      if (ssid != null && currentSSID.contains(ssid)
          && (ni_ds == NetworkInfo.DetailedState.CONNECTED
           || ni_ds == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
        Log.d("PluginNetwork", "#98");
        callback.onLogReceived("#308 bConnected is true");
      } else {
        Log.d("PluginNetwork", "#99");
        callback.onLogReceived("#309 bConnected is false");
        String data = ssidRef.get();
        // Registers only when no receiver exists, so later tasks reuse the first one. It listens
        // for connectivity changes and Wi-Fi state changes.
        if (modemReceiver == null) {
          IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
          filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
          modemReceiver = new WifiStateReceiver(ssid, data);
          modemReceiver.listener = modemConnectionListener;
          context.registerReceiver(modemReceiver, filter);

          Logger2.warning("PluginNetwork", "registerModemConnectionReceiver");
        }

        // Replaces any earlier watchdog with a fresh 20-second Timer, holding the outer lock that
        // stopModemConnectionTimer also takes. An IllegalStateException from schedule is only
        // logged, and the join goes ahead without a watchdog.
        synchronized (PluginNetwork.this) {
          Logger2.info("PluginNetwork", "startModemConnectionTimer");
          try {
            stopModemConnectionTimer();
            modemConnectionTimer = new Timer();
            modemConnectionTimer.schedule(new ModemTimeoutTask(PluginNetwork.this), 20000L);
          } catch (IllegalStateException e) {
            Logger2.info("PluginNetwork", "ModemConnectionTimer already canceled");
          }
        }

        Logger2.info("PluginNetwork", "connectModem : start mSSID=" + ssid);
        
        WifiConfiguration config = null;
        // Picks the configuration. hasPassword gives PSK with password; a known product SSID
        // without a password gives PSK with a fixed passphrase; anything else is open. For
        // example, hasPassword false with an unrecognised SSID gives SECURITY_NONE.
        if (hasPassword) {
          config = WifiUtils.createWifiConfiguration(WifiScanner.SecurityType.SECURITY_PSK, PluginNetwork.this.ssid, null, password, false);
        } else if (WifiUtils.isKnownProductSsid(context, ssid)) {
          config = WifiUtils.createWifiConfiguration(WifiScanner.SecurityType.SECURITY_PSK, PluginNetwork.this.ssid, null, "DEFAULT_PSK_PLACEHOLDER", false);
        } else {
          config = WifiUtils.createWifiConfiguration(WifiScanner.SecurityType.SECURITY_NONE, PluginNetwork.this.ssid, null, null, false);
        }
        
        boolean bConnected;
        
        WifiConfigEntry localConfig = null;
        
        // Any result other than PERMISSION_DENIED lets the configured networks be read. When
        // denied, or when the list is null, localConfig stays null and bConnected is false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_DENIED) {
          List<WifiConfiguration> configList = wim.getConfiguredNetworks();
          
          if (configList != null) {
            boolean isNew;
            for (WifiConfiguration confItem : configList) {
              // For a saved network with the same SSID, removal is tried first. If it succeeds the
              // loop ends and the new config is used below; if the platform refuses, the saved
              // entry is reused with priority 9999 and the new flag false. Only the first match is
              // examined.
              if (confItem.SSID != null && confItem.SSID.equals(config.SSID)) {
                // Reuse the stored network only if it cannot be removed
                if (wim.removeNetwork(confItem.networkId) == false) {
                  Logger2.warning("PluginNetwork", "network id exists : " + confItem.networkId);
                  isNew = false;
                  confItem.priority = 9999;
                  localConfig = new WifiConfigEntry(confItem, isNew);
                }
                break;
              }
            }

            if (localConfig == null) {
              Logger2.warning("PluginNetwork", "add network : " + config.SSID);
              isNew = true;
              localConfig = new WifiConfigEntry(config, isNew);
            }
          } else {
            Logger2.warning("PluginNetwork", "config or configList is null");
          }
        }
        
        if (localConfig != null) {
          bConnected = connectModem(localConfig);
        } else {
          bConnected = false;
        }

        // connectModem returns true only when the network was already joined. After a fresh enable
        // it returns false, and the receiver or the watchdog decides the outcome.
        isCurrentModel = bConnected;
      }

      return isCurrentModel;
    }
  
    @Override
    public void onPostExecute(Boolean isConnected) {
      // A false result is only logged, because the receiver and watchdog armed in doInBackground
      // deliver the outcome.
      if (isConnected) {
        callback.onLogReceived("#311 ConnectModem isConnected: " + isConnected);
        notifyModemConnected(PluginNetwork.this, true, ssidRef.get());
      }
      callback.onLogReceived("#310 ConnectModem isConnected: " + isConnected);
    }
  }
  
  /**
   * Polls WifiUtils.isDefaultNetworkEnabled every 100 ms for up to 5000 ms, stopping early on
   * success or cancellation.
   */
  public class WaitDefaultNetworkTask extends AsyncTask<Void, Integer, Boolean> {
    public final WeakReference<String> ssidRef;
  
    public WaitDefaultNetworkTask(String data) {
      super();
      ssidRef = new WeakReference<>(data);
    }
  
    @Override
    public Boolean doInBackground(Void... params) {
      long startTime = System.currentTimeMillis();
      long timeout = 5000;
      boolean active;
    
      while (true) {
        active = WifiUtils.isDefaultNetworkEnabled(context);
        if (active) {
          return active;
        } else {
          // For example, if the default network appears after 1.2 s, about 12 sleeps pass before
          // true is returned; if it never appears, false comes back after about 5 s.
          if (System.currentTimeMillis() - startTime < timeout) {
            if (isCancelled()) {
              return active;
            } else {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep, which is only logged; the next pass then sees
                // isCancelled and returns.
                e.printStackTrace();
              }
            }
          } else {
            return active;
          }
        }
      }
    }
  
    @Override
    public void onPostExecute(final Boolean active) {
      // Unless cancelled, it reports a ready connection with both flags true whatever
      // doInBackground returned, so a five-second timeout also leads on to the network request.
      if (!isCancelled()) {
        callback.onLogReceived(
            "#872 WaitDefaultNetworkResultTask: ");
        onModemConnectionResult(true, true, ssidRef.get());
      }
    
    }
  }
  
  /**
   * Returns true only when the current SSID already contains the config SSID and the state maps to
   * CONNECTED or OBTAINING_IPADDR. Otherwise it checks whether a Wi-Fi join is in progress. If
   * none is, it disconnects, adds and enables the config or re-enables the saved network id, saves
   * and reconnects, and returns false.
   */
  public final synchronized boolean connectModem(WifiConfigEntry localConfig) {
    boolean isConnected = false;
    if (localConfig == null) {
      return false;
    }

    WifiManager wim = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
    boolean hasCallConnectSdk = WifiConnectReflection.connectIntMethod != null && WifiConnectReflection.connectOtherMethod != null;
    if (hasCallConnectSdk) {
      Object connectMethod = WifiConnectReflection.connectIntMethod;
    }

    Logger2.info("PluginNetwork", "connectModem : Try to connect mSSID = " + localConfig.config.SSID);

    callback.onLogReceived(
        "enableWifiNetwork #323");
    String currentSSID = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    NetworkInfo.DetailedState ni_ds = WifiInfo.getDetailedStateOf(wim.getConnectionInfo().getSupplicantState());
      if (currentSSID.contains(localConfig.config.SSID) && (ni_ds == NetworkInfo.DetailedState.CONNECTED || ni_ds == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
        // 제품 모뎀 이미 연결 됨
        callback.onLogReceived("제품 모뎀 이미 연결");
  
        Logger2.info("PluginNetwork", localConfig.config.SSID + " is connected");
        isConnected = true;
      } else {
        String mSSID = localConfig.config.SSID;
        ConnectivityManager connManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String currentSSID2 = "\"" + WifiUtils.getCurrentSsid(wim) + "\"";
    
        boolean isConnecting = false;
    
        // Looks for a Wi-Fi network in a connecting state while the current SSID matches. The SSID
        // test does not depend on the network being inspected, so any connecting Wi-Fi network
        // counts.
        if (connManager != null) {
          Network[] networks = connManager.getAllNetworks();
          if (networks != null) {
            for (Network network : networks) {
              NetworkInfo nInfo = connManager.getNetworkInfo(network);
              if (nInfo == null) {
                continue;
              }
              NetworkInfo.DetailedState detailedState = nInfo.getDetailedState();
              if (currentSSID2.contains(mSSID) && nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (isConnectingState(detailedState)) {
                  // Connecting.
                  isConnecting = true;
                  break;
                }
              }
            }
          }
        }
    
        String msg;
        // A join already in progress is left alone: no disconnect or enable, only a log line.
        if (isConnecting) {
          callback.onLogReceived(
              "#324: " + localConfig.config.SSID + " 연결중..");
          msg = localConfig.config.SSID + " is connecting..";
        } else {
          if (!currentSSID.contains(localConfig.config.SSID))
            callback.onLogReceived(
                "<b><font color='#FF6B68'>currentSSID와 제품 SSID와 다름.</font> wifimanager.disconnect()</b>");
      
          if (ni_ds != NetworkInfo.DetailedState.CONNECTED && ni_ds != NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            callback.onLogReceived("<b><font color='#FF6B68'>ni_ds</font></b>: " + ni_ds.toString());
          }
          // Disconnects before enabling the target, even when the SSID already matches but the
          // state is not joined.
          wim.disconnect();
      
          if (localConfig.enabled) {
            callback.onLogReceived(
                "#325 localConfig.isItNew true");
            // addNetwork returns -1 on failure; enableNetwork is then skipped, but
            // saveConfiguration and reconnect still run.
            int networkId = wim.addNetwork(localConfig.config);
            if (networkId != -1) {
              wim.enableNetwork(networkId, true);
            }
            wim.saveConfiguration();
            wim.reconnect();
            callback.onLogReceived(
                "#326 wifimanager.reconnect()");
          } else {
            callback.onLogReceived(
                "#327 localConfig.isItNew false");
    
            // Reuses the saved network's id found in ConnectModemTask, whose priority was raised
            // to 9999 there.
            wim.enableNetwork(localConfig.config.networkId, true);
            wim.saveConfiguration();
            wim.reconnect();
            callback.onLogReceived(
                "#328 wifimanager.reconnect()");
          }
          msg = localConfig.config.SSID + " is enabled..";
        }
        Logger2.info("PluginNetwork", msg);
      }

    callback.onLogReceived(
        "Try to connect #329 isConnected:" + isConnected);
    return isConnected;
  }
  
  /**
   * These four states count as a join in progress; CONNECTED and OBTAINING_IPADDR are not among
   * them.
   */
  public final boolean isConnectingState(NetworkInfo.DetailedState detailedState) {
    return detailedState == NetworkInfo.DetailedState.CONNECTING
        || detailedState == NetworkInfo.DetailedState.AUTHENTICATING
        || detailedState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK
        || detailedState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK;
  }

}
