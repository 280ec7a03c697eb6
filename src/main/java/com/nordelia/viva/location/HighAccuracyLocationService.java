/*
 * A LocationService variant that requests high-accuracy fixes. Its static start checks
 * battery-optimization exemption and canStartTracking, then launches the service with
 * startForegroundService. On API 26 and above, onCreate promotes the service to the foreground.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.nordelia.viva.AppUtilsKt;

import logging.Logger2;

public class HighAccuracyLocationService extends LocationService
{
	@Override
	public int getPriority()
	{
		return LocationRequest.PRIORITY_HIGH_ACCURACY;
	}

	public static void start(Context context, String callerName, boolean allowFallbackToForegroundService)
	{
        // If the app is not exempt from battery optimization, the service is not started and
        // nothing is logged.
        if (!AppUtilsKt.isBatteryOptimizationExempt(context)) {
            return;
        }
		if(Logger2.isLoggable(Log.INFO))
		{
			// allowFallbackToForegroundService is only logged here; the "foreground" extra depends
			// only on the API level.
			Logger2.getInstance().log("HighAccuracyLocationService startService from " + callerName  + " in " + "foreground=" + allowFallbackToForegroundService);
		}

		if(!canStartTracking(context))
		{
			if(Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("HighAccuracyLocationService start aborted");
			}

			return;
		}

		Intent serviceIntent = new Intent(context, HighAccuracyLocationService.class);
		serviceIntent.putExtra("callerName", callerName);
		serviceIntent.putExtra("foreground", android.os.Build.VERSION.SDK_INT >= 26);
		ContextCompat.startForegroundService(context, serviceIntent);
	}

	@Override
	public void doWork()
	{
		super.doWork();
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and above, a service launched with startForegroundService must go to the
        // foreground soon after creation, so that happens here.
        if(android.os.Build.VERSION.SDK_INT >= 26) {
            startForegroundNotification();
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
