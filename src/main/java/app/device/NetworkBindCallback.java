/*
 * Binds the whole process to a Wi-Fi network once it comes up with the wanted SSID, and unbinds
 * when that same network is lost. The bound network is shared through WifiUtils.boundNetwork, and
 * a DEFAULT_NETWORK flag in the NUTS_PREFS preferences records whether a binding is active. API 23
 * and later use bindProcessToNetwork; older levels use the static setProcessDefaultNetwork.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;

import logging.Logger2;
import app.wifi.WifiUtils;

@SuppressLint({"NewApi"})
public class NetworkBindCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final Context context;
    public final String ssid;

    public NetworkBindCallback(Context context, String ssid) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        this.ssid = ssid;
    }

    @Override
    public void onAvailable(Network network) {
        // The current SSID is quoted and then tested for containment, so this.ssid can be given
        // bare or quoted. A bare value also matches a longer name, e.g. Modem matches "ModemAP".
        String ssid = "\"" + WifiUtils.getCurrentSsid(this.wifiManager) + "\"";
        if (this.ssid != null && ssid.contains(this.ssid)) {
            WifiUtils.boundNetwork = network;
            if (Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(network);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("NUTS_PREFS", 0).edit();
            editor.putBoolean("DEFAULT_NETWORK", true);
            // commit writes synchronously, so the flag is saved before the callback returns.
            editor.commit();
            Logger2.info("PluginNetwork", "bind Process to " + ssid);
        }
    }

    @Override
    public void onLost(Network network) {
        // Only the network bound here triggers unbinding; losing any other network is ignored.
        if (network != null && network.equals(WifiUtils.boundNetwork)) {
            WifiUtils.boundNetwork = null;
            if (Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("NUTS_PREFS", 0).edit();
            editor.putBoolean("DEFAULT_NETWORK", false);
            editor.commit();
            Logger2.info("PluginNetwork", "lost default network");
        }
    }
}
