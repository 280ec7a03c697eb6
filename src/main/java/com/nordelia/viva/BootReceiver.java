/*
 * Restores background work after the device boots. It sets up logging and restarts geofence
 * monitoring. It starts the foreground service when it is enabled and an app token is stored, and
 * it schedules the periodic high-accuracy job and the missing-token job.
 */
package com.nordelia.viva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.location.GeofenceManager;

import logging.Logger2;

import app.util.AppUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other broadcast action is ignored, so nothing in this receiver runs unless the
        // intent is boot completed.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The logger is initialised with this context before the isLoggable check and the
            // first log call below.
            Logger2.getInstance().init(context);
            if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("Got boot completed");

            GeofenceManager.getInstance().setContext(context);
            GeofenceManager.getInstance().startMonitoring(null);

            if (VivaForegroundService.isForegroundServiceEnabled(context)) {
                String token = AppUtils.getAppToken(context);
                if (token != null && token.length() > 0)
                    VivaForegroundService.startService(context);
            }

            // Both jobs are scheduled whether or not a token exists; the missing-token job is the
            // one that later acts on an absent token.
            WorkScheduler.scheduleHighAccuracyPeriodic(context);
            WorkScheduler.scheduleMissingToken(context);
        }
    }
}
