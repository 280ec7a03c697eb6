/*
 * Follows the same start sequence as HighAccuracyLocationService, but it launches this subclass
 * and adds a "disable presence lost" flag to the intent. The high-accuracy priority and foreground
 * handling are inherited. The static start hides the parent's start rather than overriding it, so
 * the class named in the call decides which service starts.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nordelia.viva.AppUtilsKt;

import logging.Logger2;

public class HighAccuracyNoPresenceCheckLocationService extends HighAccuracyLocationService
{
	public static void start(Context context, String callerName, boolean allowFallbackToForegroundService)
	{
        if (!AppUtilsKt.isBatteryOptimizationExempt(context)) {
            return;
        }
		if(Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("HighAccuracyNoPresenceCheckLocationService startService from " + callerName);
		}

		if(!canStartTracking(context))
		{
			if(Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("HighAccuracyNoPresenceCheckLocationService start aborted");
			}

			return;
		}

		Intent serviceIntent = new Intent(context, HighAccuracyNoPresenceCheckLocationService.class);
		serviceIntent.putExtra("disable presence lost", true);
		serviceIntent.putExtra("callerName", callerName);
		// The "foreground" extra is true only on API 26 and above;
		// allowFallbackToForegroundService is not used.
		serviceIntent.putExtra("foreground", android.os.Build.VERSION.SDK_INT >= 26);
		ContextCompat.startForegroundService(context, serviceIntent);
	}
}
