/*
 * Each call replaces connection with a new PluginNetwork. From API 28, scan throttles requests
 * using the connection's list of scan times: three requests within a minute, or one within 20 s,
 * skip the native scan and only start the results timer. Otherwise it registers the scan receiver,
 * records the time, posts message 53 for 15 s later and starts the scan. Below API 28 it scans
 * directly and schedules a ScanTimeoutTask on a new Timer after 20 s.
 */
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
 * Starts modem connections and Wi-Fi scans, each through a new PluginNetwork kept in connection.
 */
public class WifiScanner {
    public final Context context;
    public final DataSet dataSet;
    /**
     * May stay null. scan hands it to the connection as callback and then calls onLogReceived on
     * it, so setLogger has to come before scan.
     */
    public LogListener logger = null;
    public PluginNetwork connection;

    public WifiScanner(Context context) {
        this.context = context;
        this.dataSet = DataSet.getInstance();
    }

    public void setLogger(LogListener logger) {
        this.logger = logger;
    }

    public void connect(String ssid, String passwd, String deviceSoftAp, boolean retry, String countryCode) {
        this.connection = new PluginNetwork(
                ssid, passwd, deviceSoftAp, retry, countryCode, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, this.context, this.logger);
        this.connection.startConnectModemTask((short) 8, null);
    }

    /**
     * Does nothing once DataSet is shut down; types becomes the connection's resultLimit.
     */
    public void scan(int types) {
        Log.d("PluginNetwork", "#625 getApList");
        if (!dataSet.isShutdown()) {
            connection = new PluginNetwork(context);
            connection.callback = logger;
            connection.resultLimit = types;
            Log.d("PluginNetwork", "#627 connectAndGetAPList");
            // The connection's scan times are appended in order, oldest first, so trimming stops at
            // the first entry under 60 s old. Example: requests at 0, 30 and 50 s, now 70 s: 0 is
            // dropped, two remain, and 70 - 50 = 20 is not under 20, so the scan runs.
            if (Build.VERSION.SDK_INT >= 28) {
                // Drop scan requests older than a minute, then throttle once three are left.
                LinkedList<Long> scanTimes = connection.getScanTimes();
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
                // Example: requests at 10, 30 and 50 s with now at 65 s. None is over 60 s old, so
                // three remain and this call is throttled.
                if (scanTimes.size() >= 3) {
                    Logger2.info("PluginNetwork", "shouldScanRequestBeThrottled trottled, size=" + scanTimes.size());
                    connection.startScanResultsTimer();
                    return;
                }
                Log.d("PluginNetwork", "#629 shouldScanRequestImmediatelyOrDelayed");
                // Skip the scan when the last request is less than 20 seconds old.
                LinkedList<Long> recentScanTimes = connection.getScanTimes();
                long currentTime = System.currentTimeMillis();
                // The size check guards getLast, which throws on an empty list.
                if (recentScanTimes.size() != 0) {
                    try {
                        if (currentTime - recentScanTimes.getLast() < 20000L) {
                            Logger2.debug("PluginNetwork", "shouldScanRequestImmediatelyOrDelayed diffTime is over, so ignored");
                            connection.startScanResultsTimer();
                            return;
                        }
                    } catch (NoSuchElementException e) {
                        Logger2.info("PluginNetwork", "shouldScanRequestImmediatelyOrDelayed  getLast error");
                    }
                }
                Logger2.debug("PluginNetwork", "scan request to native, success");
                WifiManager wifiManager = (WifiManager) connection.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                connection.registerWifiScanReceiver();
                connection.callback.onLogReceived("<b>#734 Scan Start</b>");
                // The time is recorded only when a native scan is requested, so throttled calls do
                // not extend the window.
                connection.getScanTimes().addLast(currentTime);
                Logger2.debug("PluginNetwork", "startOnGoingWifiScanTimer");
                // Message 53 is posted to the connection handler 15 s after the scan starts.
                Message message = connection.messageHandler.obtainMessage(53);
                connection.messageHandler.sendMessageDelayed(message, 15000L);
                wifiManager.startScan();
                return;
            }
            Log.d("PluginNetwork", "#628 startScan");
            connection.registerWifiScanReceiver();
            WifiManager wifiManager2 = (WifiManager) connection.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connection.callback.onLogReceived("<b>#764 Scan Start</b>");
            wifiManager2.startScan();
            Logger2.info("PluginNetwork", "startWifiScanTimer");
            connection.wifiScanTimer = new Timer();
            // ScanTimeoutTask receives this same connection so that after 20 s it acts on the
            // instance that started the scan.
            connection.wifiScanTimer.schedule(new ScanTimeoutTask(connection), 20000L);
        }
    }

    /**
     * Below API 23 location counts as on. Otherwise either the GPS or the network provider must be
     * enabled, and a null context gives false.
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
