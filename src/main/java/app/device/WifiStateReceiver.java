/*
 * Watches connectivity and Wi-Fi state broadcasts and tells a one-shot listener when the device
 * joins or drops the network with the given SSID. onReceive quotes the current SSID, compares it
 * with the target and reads the supplicant's detailed state. CONNECTED or OBTAINING_IPADDR counts
 * as success, and the constructor's tag is handed back; DISCONNECTED counts as failure.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import logging.Logger2;
import app.wifi.WifiUtils;

public class WifiStateReceiver extends BroadcastReceiver {
    public final String ssid;
    public final String tag;
    /**
     * Set after construction and cleared after the first report, so a new listener must be set to
     * hear again.
     */
    public ConnectionListener listener;

    public WifiStateReceiver(String ssid, String tag) {
        this.ssid = ssid;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || (
                !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                        && !intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))) {
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Quotes the current SSID so it can be compared with this.ssid given either bare or quoted,
        // e.g. current ModemAP becomes "ModemAP", which matches both ModemAP and "ModemAP".
        String ssid = "\"" + WifiUtils.getCurrentSsid(wifiManager) + "\"";
        boolean sameSsid = this.ssid != null && (ssid.equals(this.ssid) || ssid.equals("\"" + this.ssid + "\""));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

        Logger2.info("PluginNetwork", "action : " + intent.getAction() + ", try connect" + this.ssid + " from " + wifiInfo.getSSID() + ",  status : " + state);

        // OBTAINING_IPADDR also counts as success, so the listener can fire before an address is
        // assigned.
        if (sameSsid && (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
            if (this.listener == null) {
                return;
            }
            this.listener.onSuccess(this.tag);
        } else if (sameSsid && state == NetworkInfo.DetailedState.DISCONNECTED) {
            if (this.listener == null) {
                return;
            }
            this.listener.onFailure();
        } else {
            // Any other SSID, or a state such as CONNECTING, leaves the listener set for later
            // broadcasts.
            return;
        }
        // The listener is notified only once.
        this.listener = null;
    }

    public interface ConnectionListener {
        void onFailure();

        void onSuccess(String connectedSsid);
    }
}
