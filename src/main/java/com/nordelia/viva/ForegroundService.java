/*
 * Runs a subclass's doWork once on a dedicated thread inside an Android service, optionally as a
 * foreground service. The service stops when the work ends or after a 60-second timeout. onCreate
 * builds the thread, and the first onStartCommand starts it if shouldStart agrees and posts the
 * timeout; later start commands leave the work alone. Completion and timeout both go through
 * shutDown, which by default reaches stop to drop the foreground notification, cancel the pending
 * timeout and call stopSelf.
 */
package com.nordelia.viva;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import logging.Logger2;
import app.util.AppUtils;

// Base class for services that run their work on a background thread

public abstract class ForegroundService extends Service {
    /**
     * Created with the constructing thread's looper, so the timeout runs on that thread rather
     * than on the worker.
     */
    private Handler handler = new Handler();
    private Thread workerThread;
    private Runnable timeoutRunnable = null;

    private boolean foregroundActive = false;

    private Runnable backgroundWork = new Runnable() {
        @Override
        public void run() {
            try {
                doWork();
            } catch (Throwable tr) {
                // If logging the error itself fails, the service is still stopped before that
                // logging error is rethrown.
                try {
                    AppUtils.logError(ForegroundService.this.getClass().getSimpleName() + " backgroundWork VivaService", tr);
                } catch (Throwable logError) {
                    shutDown();
                    throw logError;
                }
            }
            shutDown();
        }
    };

    public abstract void doWork();

    /**
     * Posts a one-shot stop 60000 ms after the worker starts, which stop removes if the work
     * finishes first. The timeout only calls onTimeout and does not interrupt the worker thread.
     */
    private void scheduleTimeout(String workerCls) {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("VivaService - TIMEOUT: stopped: %s after %d milliseconds", workerCls, 60000);
                onTimeout();
            }
        };

        handler.postDelayed(timeoutRunnable, 60000L);
    }

    public abstract Notification buildNotification();

    protected final void startForegroundNotification() {
        startForeground(NotificationHelper.foregroundNotificationId, buildNotification());
    }

    public ForegroundService() {}

    public void shutDown() {
        stop();
    }

    /** Stops the service and its foreground notification, also where a subclass keeps shutDown from it. */
    private void stop() {
        Logger2.getInstance().logFormat("Stopping service: %s", getClass().getSimpleName());
        if (foregroundActive)
            stopForeground(true /* remove notification */);

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        stopSelf();
    }

    public void onTimeout() {
        shutDown();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new Thread(backgroundWork);
        Logger2.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("%s onDestroy", this.getClass().getSimpleName());
        super.onDestroy();
    }

    public boolean shouldStart(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground mode is opt-in per start intent through the "foreground" boolean extra.
        boolean startForeground = intent.getBooleanExtra("foreground", false);
        if (startForeground) {
            foregroundActive = true;
            startForegroundNotification();
        }

        // A Thread can be started only once, so only the first start command per service instance
        // runs the work. After that the state is RUNNABLE or TERMINATED, and later commands are
        // only logged.
        if (this.workerThread.getState() == Thread.State.NEW) {
            if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("onStartCommand running: %s", getClass().getSimpleName());
            if (shouldStart(intent)) {
                workerThread.start();
                scheduleTimeout(getClass().getSimpleName());
            } else {
                // Calls stop directly, so a vetoed start ends the service even when a subclass
                // overrides shutDown.
                stop();
            }
        } else {
            if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("onStartCommand skipped as already running: %s", getClass().getSimpleName());
        }
        // Don't restart if killed
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
