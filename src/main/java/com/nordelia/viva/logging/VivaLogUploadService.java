/*
 * Lets the app upload the end of its local log file from a foreground service. startUpload checks
 * that the app is exempt from battery optimization, then starts the service with an intent
 * carrying a size budget and a local-storage flag. onStartCommand copies those extras into fields
 * before handing the intent to the superclass. doWork reads the log and keeps only its last
 * characters, up to a budget clamped from the requested size. It then sends that text through
 * LogCommand.
 */
package com.nordelia.viva.logging;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordelia.viva.ForegroundService;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.R;
import com.nordelia.viva.AppUtilsKt;

import rest.LogCommand;

import logging.Logger2;

import java.io.File;

public class VivaLogUploadService extends ForegroundService {
    /**
     * Requested number of characters, taken from the "size" extra; doWork clamps it to the range
     * 1,000,000 to 1,400,000, so any value below the range, including 0, acts as 1,000,000.
     */
    private int maxSize = 0;
    private boolean storeLocally = false;


    public static void startUpload(Context ctx, int size, boolean local) {
        // Without the battery-optimization exemption the call returns silently and no service is
        // started.
        if (!AppUtilsKt.isBatteryOptimizationExempt(ctx)) return;

        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getLogger().info("VivaLogUploadService startService");
        }

        Intent i = new Intent(ctx, VivaLogUploadService.class);
        i.putExtra("size", size);
        i.putExtra("storeLocally", local);
        // The "foreground" flag is true only on API 26 and above, the same level at which
        // ContextCompat.startForegroundService uses startForegroundService instead of
        // startService.
        i.putExtra("foreground", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

        ContextCompat.startForegroundService(ctx, i);

    }

    @Override
    public void doWork() {
        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getLogger().info("VivaLogUploadService backgroundWork");
        }

        if (Logger2.isLoggable(Log.INFO)) {
            File file = new File(this.getApplicationContext().getFilesDir(), "vivalog.txt");
            Logger2.getLogger().logFormatted("File length: %d", file.length());
        }

        // Read the log file
        String log = Logger2.readLog(this.getApplicationContext());
        // Clamp the size to between 1000000 and 1400000 characters
        int size = Math.min(Math.max(maxSize, 1000000), 1400000);

        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getLogger().logFormatted("override size: %d, size %d, log length %d", maxSize, size, log.length());
        }
        // Keeps the newest characters. For example, a 1,500,000-character log with maxSize 0 gets
        // a size of 1,000,000, so the substring starts at index 500,000.
        if (log.length() > size) {
            log = log.substring(log.length()-size);
        }
        // An empty log sends nothing.
        if (log.length() > 0) {
            // Log upload
            new LogCommand(this.getApplicationContext()).sendLog(log);
        }
    }

    @Override
    public Notification buildNotification() {
        return new NotificationHelper(this.getApplicationContext()).buildForegroundNotification(this.getApplicationContext().getResources().getString(R.string.service_notification_title_logupload), null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing "size" extra gives 0, which the clamp in doWork raises to 1,000,000.
        maxSize = intent.getIntExtra("size", 0);
        storeLocally = intent.getBooleanExtra("storeLocally", false);
        return super.onStartCommand(intent, flags, startId);
    }
}
