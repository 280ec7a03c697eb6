/*
 * Periodic background job that checks whether an app token is still stored. When the token is
 * gone, it warns the user with a notification and logs out the current MainActivity if one is
 * available. It then cancels every job carrying its tag, which includes itself.
 * createPeriodicRequest builds the hourly request for this job.
 */
package com.nordelia.viva;

import android.content.Context;
import android.util.Log;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import logging.Logger2;

import app.util.AppUtils;

public class MissingTokenWorker extends Worker {

    /**
     * createPeriodicRequest attaches this tag and cancelAllWorkByTag uses it, so both places must
     * use this same value.
     */
    static final String TAG_MISSING_TOKEN = "missingTokenTag";

    private static final TimeUnit periodUnit = TimeUnit.HOURS;
    private static final TimeUnit flexUnit = TimeUnit.MINUTES;

    public MissingTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    static PeriodicWorkRequest createPeriodicRequest() {
        // The job repeats every 1 hour with a 15-minute flex, so each run falls in the last 15
        // minutes of its hour window.
        return new PeriodicWorkRequest.Builder(MissingTokenWorker.class,
                1L, periodUnit,
                15L, flexUnit)
                .addTag(TAG_MISSING_TOKEN)
                .build();
    }

    @Override
    public Result doWork() {
        Logger2.getInstance().init(getApplicationContext());

        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().log("MissingTokenWorker started");

        String token = AppUtils.getAppToken(getApplicationContext());
        if (token == null || token.isEmpty()) {
            if (Logger2.isLoggable(Log.INFO))
                Logger2.getInstance().log("MissingTokenAlarmReceiver::onReceive - token missing, logging out user, cancelling alarm");

            new NotificationHelper(getApplicationContext()).sendNoTokenLogoutWarning();
            MainActivity activity = MainActivity.getInstance2();
            // When getInstance2 returns null, logout is skipped and only a warning is logged; the
            // notification and the cancellation still happen.
            if (activity == null) {
                if (Logger2.isLoggable(Log.INFO))
                    Logger2.getInstance().log("MissingTokenAlarmReceiver::onReceive - warning: delegate is null");
            } else {
                activity.logoutMissingToken();
            }
            // cancel the missing token work
            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(TAG_MISSING_TOKEN);
        }

        // Success is returned in both branches, so the token check never causes a WorkManager
        // retry.
        return Result.success();
    }
}
