package app.device;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.ralmerel.rmodule.model.DataSet;

import app.listener.LogListener;
import logging.Logger2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Timer;

/**
 * Starts modem connections and Wi-Fi scans, each through a new PluginNetwork kept in session.
 */
public class WifiScanner {
    public final Context context;
    public final DataSet dataSet;
    public LogListener logger = null;
    public PluginNetwork session;

    public WifiScanner(Context context) {
        this.context = context;
        this.dataSet = DataSet.getInstance();
    }

    public void setLogger(LogListener logger) {
        this.logger = logger;
    }

    public void connect(String ssid, String passwd, String deviceSoftAp, boolean retry, String countryCode) {
        this.session = new PluginNetwork(
                ssid, passwd, deviceSoftAp, retry, countryCode, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, this.context, this.logger);
        this.session.startConnectModemInternal((short) 8, null);
    }

    /**
     * Does nothing once DataSet is shut down; types becomes the session's resultLimit.
     */
    public void scan(int types) {
        Log.d("PluginNetwork", "#625 getApList");
        if (!dataSet.isShutdown()) {
            session = new PluginNetwork(context);
            session.callback = logger;
            session.resultLimit = types;
            Log.d("PluginNetwork", "#627 connectAndGetAPList");
            // The session's scan times are appended in order, oldest first, so trimming stops at
            // the first entry under 60 s old. Example: requests at 0, 30 and 50 s, now 70 s: 0 is
            // dropped, two remain, and 70 - 50 = 20 is not under 20, so the scan runs.
            if (Build.VERSION.SDK_INT >= 28) {
                // Drop scan requests older than a minute, then throttle once three are left.
                LinkedList<Long> scanTimes = session.getScanTimes();
                long now = System.currentTimeMillis();
                Iterator<Long> iterator = scanTimes.iterator();
                while (iterator.hasNext()) {
                    Long requestTime = iterator.next();
                    if (now - requestTime <= 60000L) {
                        break;
                    }
                    Logger2.debug("PluginNetwork", "trimPastScanRequestTimes old scan request is removed -> " + requestTime);
                    iterator.remove();
                }
                // With three requests in the last minute no scan is made; only the result timer
                // starts, so callers still get the cached results.
                if (scanTimes.size() >= 3) {
                    Logger2.info("PluginNetwork", "shouldScanRequestBeThrottled trottled, size=" + scanTimes.size());
                    session.startScanResultTimer();
                    return;
                }
                Log.d("PluginNetwork", "#629 shouldScanRequestImmediatelyOrDelayed");
                // Skip the scan when the last request is less than 20 seconds old.
                LinkedList<Long> recentScanTimes = session.getScanTimes();
                long currentTime = System.currentTimeMillis();
                if (recentScanTimes.size() != 0) {
                    try {
                        if (currentTime - recentScanTimes.getLast() < 20000L) {
                            Logger2.debug("PluginNetwork", "shouldScanRequestImmediatelyOrDelayed diffTime is over, so ignored");
                            session.startScanResultTimer();
                            return;
                        }
                    } catch (NoSuchElementException e) {
                        Logger2.info("PluginNetwork", "shouldScanRequestImmediatelyOrDelayed  getLast error");
                    }
                }
                Logger2.debug("PluginNetwork", "scan request to native, success");
                WifiManager wifiManager = (WifiManager) session.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                session.registerWifiScanReceiver();
                session.callback.onLogReceived("<b>#734 Scan Start</b>");
                // The time is recorded before startScan, so this request counts toward throttling
                // even if the scan is refused.
                session.getScanTimes().addLast(currentTime);
                Logger2.debug("PluginNetwork", "startOnGoingWifiScanTimer");
                // Message 53 is posted to the session handler 15 s after the scan starts.
                Message message = session.handler.obtainMessage(53);
                session.handler.sendMessageDelayed(message, 15000L);
                wifiManager.startScan();
                return;
            }
            // Below API 28 there is no throttling; a 20 s ScanTimeoutTask on a new Timer bounds
            // the wait.
            Log.d("PluginNetwork", "#628 startScan");
            session.registerWifiScanReceiver();
            WifiManager wifiManager2 = (WifiManager) session.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            session.callback.onLogReceived("<b>#764 Scan Start</b>");
            wifiManager2.startScan();
            Logger2.info("PluginNetwork", "startWifiScanTimer");
            session.scanTimer = new Timer();
            session.scanTimer.schedule(new ScanTimeoutTask(session), 20000L);
        }
    }

    /**
     * Before API 23 location is treated as on; afterwards GPS or network provider must be enabled,
     * and a null context gives false.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        Context context = this.context;
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    public enum SecurityType {
        SECURITY_NONE,
        SECURITY_WEP,
        SECURITY_PSK,
        SECURITY_EAP
    }
}
