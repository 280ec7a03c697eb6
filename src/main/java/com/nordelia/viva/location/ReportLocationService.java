/*
 * Foreground service that reports one position to the server. start packs latitude, longitude,
 * accuracy and caller name into the intent, and onStartCommand copies them into fields. doWork
 * sends them with a synchronous GpsLocationCommand through sendLocationIfChanged. On API 26 and
 * above, the service shows its notification at creation.
 */
package com.nordelia.viva.location;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordelia.viva.AppUtilsKt;
import com.nordelia.viva.ForegroundService;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.R;

import logging.Logger2;

import rest.GpsLocationCommand;

public class ReportLocationService extends ForegroundService
{
	public static void start(Context context, Double latitude, Double longitude, int accuracy, Class<?> caller, boolean allowFallbackToForegroundService, String callerName)
	{
        // If the app is not exempt from battery optimization, this fix is dropped and nothing is
        // logged.
        if (!AppUtilsKt.isBatteryOptimizationExempt(context)) {
            return;
        }
		if(Logger2.isLoggable(Log.INFO))
		{
			// caller is dereferenced here whenever INFO logging is on, so it must not be null.
			Logger2.getInstance().log("ReportLocationService startService from: " + caller.getSimpleName() + " in " + "foreground=" + allowFallbackToForegroundService);
		}

		Intent serviceIntent = new Intent(context, ReportLocationService.class);
		serviceIntent.putExtra("latitude", latitude);
		serviceIntent.putExtra("longitude", longitude);
		serviceIntent.putExtra("accuracy", accuracy);
		serviceIntent.putExtra("callerName", callerName);
		serviceIntent.putExtra("foreground", android.os.Build.VERSION.SDK_INT >= 26);
		ContextCompat.startForegroundService(context, serviceIntent);
	}

	/**
	 * These fields stay null until onStartCommand fills them from the start intent.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private Integer accuracy = null;
	private String callerName = null;

	@Override
	public void doWork()
	{
		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("Reporting location to the server - lat: " + latitude + " long: " + longitude + " with accuracy: " + accuracy);
		}

		Log.d(getClass().getSimpleName(), "Reporting location to the server - lat: " + latitude + " long: " + longitude + "with accuracy: " + accuracy);

		GpsLocationCommand c = new GpsLocationCommand(getApplicationContext());
		c.setSynchronous(true);
        c.sendLocationIfChanged(latitude, longitude, Math.round(accuracy), getClass(), callerName);
	}
	
	@Override
	public Notification buildNotification()
	{
		// The title is the location notification string formatted with the app name.
		String title =  String.format(getString(R.string.service_notification_title_location), getString(R.string.app_name));
		Notification notification =  (new NotificationHelper(getApplicationContext()) ).buildForegroundNotification(title, getResources().getString(R.string.service_notification_description_location));
		
		return notification;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Bundle.getDouble and getInt return 0 for a missing key, so an intent without coordinates
		// yields 0.0.
		latitude = intent.getExtras().getDouble("latitude");
		longitude = intent.getExtras().getDouble("longitude");
		accuracy = intent.getExtras().getInt("accuracy");
		callerName = intent.getStringExtra("callerName");
		// All fields are set before control passes to the ForegroundService base.
		return super.onStartCommand(intent, flags, startId);
	}
}
