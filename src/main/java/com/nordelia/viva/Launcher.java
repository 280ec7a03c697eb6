/*
 * On any broadcast it receives, refreshes the geofence regions. When an app token is stored, it
 * also starts the foreground service if that is enabled, and it schedules the one-time
 * high-accuracy job and the missing-token job.
 */
package com.nordelia.viva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.location.GeofenceManager;

import logging.Logger2;

import app.util.AppUtils;

public class Launcher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("Launcher onReceive running after application upgrade");

        String token = AppUtils.getAppToken(context);

        // Regions are refreshed before the token check, so this step runs even when no token is
        // stored.
        GeofenceManager.refreshRegions(context);

        // start the foreground service when it is enabled and a token is stored
        if (VivaForegroundService.isForegroundServiceEnabled(context) &&
                token != null && token.length() > 0)
            VivaForegroundService.startService(context);


        if (token != null && token.length() > 0) {
            WorkScheduler.scheduleHighAccuracyOnce(context);
            WorkScheduler.scheduleMissingToken(context);
        }
    }
}
