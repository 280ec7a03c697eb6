package com.nordelia.viva;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;
import com.nordelia.viva.location.GeofenceRefreshWorker;
import com.nordelia.viva.location.HighAccuracyLocationWorker;
import com.nordelia.viva.location.WifiWarningWorker;

/**
 * Entry points for queueing and cancelling background jobs through WorkManager.
 */
public class WorkScheduler {
    static void cancelAllWork(final Context context) {
        WorkManager.getInstance(context).cancelAllWork();
    }

    static void scheduleMissingToken(final Context context) {
        // REPLACE under a fixed unique name keeps at most one periodic job, so calling this again
        // does not add a duplicate.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("missingTokenTag", ExistingPeriodicWorkPolicy.REPLACE, MissingTokenWorker.createPeriodicRequest());
    }

    /**
     * Cancels every job that carries the tag, not just one.
     */
    public static void cancelWork(final Context context, final String tag) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    static void scheduleHighAccuracyPeriodic(final Context context) {
        if (isFeatureEnabled("beginPeriodicWorkForHighAccuracyLocation")) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("RepeatingHighAccuracyLocationWorkTag", ExistingPeriodicWorkPolicy.REPLACE, HighAccuracyLocationWorker.createRepeatingRequest());
        }
    }

    static void scheduleHighAccuracyOnce(final Context context) {
        if (isFeatureEnabled("beginWorkForHighAccuracyLocation")) {
            WorkManager.getInstance(context).enqueue(HighAccuracyLocationWorker.createSingleRequest());
        }
    }

    public static void scheduleGeofenceRefresh(final Context context) {
        if (isFeatureEnabled("beginWorkForRefreshGeofences")) {
            WorkManager.getInstance(context).enqueue(GeofenceRefreshWorker.createRequest());
        }
    }

    public static void scheduleWifiWarning(final Context context) {
        WorkManager.getInstance(context).enqueue(WifiWarningWorker.createRequest());
    }

    /**
     * Returns true for every name, so none of the guards above ever skip scheduling.
     */
    private static boolean isFeatureEnabled(final String name) {
        return true;
    }
}
