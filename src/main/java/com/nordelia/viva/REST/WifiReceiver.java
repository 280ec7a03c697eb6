package com.nordelia.viva.REST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.WorkScheduler;
import com.nordelia.viva.models.GatewayInfos;

import app.util.AppUtils;
import logging.Logger2;
import rest.AppInfoCommand;
import rest.Callback;

/**
 * Follows the wifi connection: on wifi the wifi-off warning is cleared and the gateways are asked
 * again (app/info) whether this is their home network; off wifi the warning is scheduled.
 */
public class WifiReceiver extends BroadcastReceiver {
    private static final String HOME_NETWORK = "homeNetwork";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isWifiConnected(context)) {
            new NotificationHelper(context).cancelWifiNotification();
            refresh(context);
        } else {
            AppUtils.setBoolPref(context, HOME_NETWORK, false);
            WorkScheduler.scheduleWifiWarning(context);
        }
    }

    public static boolean isWifiConnected(Context context) {
        return "wifi".equals(AppUtils.getConnectionType(context));
    }

    /** On wifi, and the last presence check found it to be a gateway's home network. */
    public static boolean isAtHomeOnWifi(Context context) {
        return isWifiConnected(context) && AppUtils.getBoolPref(context, HOME_NETWORK, false);
    }

    /** Runs the presence check (app/info), which also saves the gateways' locations. */
    public static void refresh(Context context) {
        AppInfoCommand command = new AppInfoCommand(context);
        command.addListener(new Callback<GatewayInfos>() {
            @Override
            public void onSuccess(GatewayInfos infos) {
                boolean home = false;
                for (int i = 0; infos != null && i < infos.size(); i++) {
                    home |= infos.getGateway(i).isHomeNetwork();
                }
                AppUtils.setBoolPref(context, HOME_NETWORK, home);
            }

            @Override
            public void onError(VolleyError error) {
                Logger2.getInstance().log("WifiReceiver: presence check failed: %s", error.getMessage());
            }
        });
        command.execute();
    }
}
