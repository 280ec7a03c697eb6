package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/** Hands Wi-Fi scan completions and network changes to its listener. */
public class WifiScanReceiver extends BroadcastReceiver {
    public interface ScanListener {
        void onError();

        void onNetworkChanged(Context context, NetworkInfo ni);

        void onScanComplete(boolean result);
    }

    public ScanListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || intent == null) {
            return;
        }
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            listener.onScanComplete(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            listener.onNetworkChanged(context, intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        } else {
            listener.onError();
        }
    }
}
