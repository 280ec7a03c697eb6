/*
 * Started service that keeps a foreground notification showing and, while it runs, listens for
 * Wi-Fi network state changes and location provider changes. startService launches it only after
 * the battery-optimization check passes. onCreate posts the notification and registers both
 * receivers on the application context, and onDestroy unregisters them from that same context.
 * Callers decide whether to start it by reading the Foreground Service preference through
 * isForegroundServiceEnabled.
 */
package com.nordelia.viva;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.location.GpsLocationReceiver;

import logging.Logger2;

import app.util.AppUtils;

public class VivaForegroundService extends Service {
    /**
     * registerReceivers sets these fields and unregisterReceivers reads them back, so they stay
     * null until onCreate has run.
     */
    WifiReceiver wifiReceiver;
    GpsLocationReceiver gpsReceiver;

    private void registerReceivers() {
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getApplicationContext().registerReceiver(wifiReceiver, filter);

        gpsReceiver = new GpsLocationReceiver();
        IntentFilter filter3 = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getApplicationContext().registerReceiver(gpsReceiver, filter3);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only as a started service.
        return null;
    }

    private void showForegroundNotification() {
        Notification notification = buildNotification();
        // The id is fixed in NotificationHelper, so repeated calls update the same notification
        // instead of posting new ones.
        startForeground(NotificationHelper.foregroundNotificationId, notification);
    }

    public static void startService(Context context) {
        // When the exemption check fails, nothing is started and the call returns without any
        // signal to the caller.
        if (AppUtilsKt.isBatteryOptimizationExempt(context)) {
            ContextCompat.startForegroundService(context, new Intent(context, VivaForegroundService.class));
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, VivaForegroundService.class));
    }

    private void unregisterReceivers() {
        // Both receivers are unregistered through the application context, the same context that
        // registered them.
        getApplicationContext().unregisterReceiver(wifiReceiver);
        getApplicationContext().unregisterReceiver(gpsReceiver);
    }

    @Override
    public void onCreate() {
        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getInstance().log("VivaForegroundService::onCreate");
        }

        super.onCreate();
        showForegroundNotification();

        // register wifi state and location provider receivers
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getInstance().log("VivaForegroundService::onStartCommand");
        }

        // startForeground is called on every start request as well, because a service launched
        // with startForegroundService must call it soon after each such start.
        showForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }

    public static boolean isForegroundServiceEnabled(Context context) {
        // A missing preference counts as enabled, because the default passed in is true.
        return AppUtils.getBoolPref(context, "Foreground Service", Boolean.TRUE);
    }

    public Notification buildNotification() {
        // The title resource is a format string, and its placeholder receives the app name.
        String title =
                String.format(getResources().getString(R.string.service_notification_title_location),
                        getResources().getString(R.string.app_name));
        String description =
                getResources().getString(R.string.service_notification_description_location);
        return new NotificationHelper(getApplicationContext())
                .buildForegroundNotification(title, description);
    }
}
