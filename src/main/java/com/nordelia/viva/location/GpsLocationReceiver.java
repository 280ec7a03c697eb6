package com.nordelia.viva.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.nordelia.viva.NotificationHelper;

import app.util.AppUtils;

import logging.Logger2;

/*
 *  Restarts geofence monitoring when both location providers are enabled
 *  and warns the user when both are disabled.
 */

public class GpsLocationReceiver extends BroadcastReceiver
{
	/**
	 * Indexed by the Settings.Secure.LOCATION_MODE value: 0 off, 1 sensors only, 2 battery saving,
	 * 3 high accuracy.
	 */
	private final String modeNames[] = { "Off", "Sensors Only", "Battery Saving", "High Accuracy" };
	/**
	 * Returns a readable location mode name, or fallback text when the setting is not found.
	 */
	private String getLocationModeName(Context context)
	{
		final String modeName;
		try
		{
			final int mode = Settings.Secure.getInt(
					context.getContentResolver(),
					Settings.Secure.LOCATION_MODE);
			modeName = modeNames[mode];

			return modeName;
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
			return "Detection not supported";
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// If the action does match a providers change, do something
		if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
		{
			// Get LocationManager system service
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Both flags default to false, so a provider query that throws counts as disabled.
			boolean isGPSProviderEnabled = false;
			boolean isNetworkProviderEnabled = false;

			// Check if GPS provider is enabled
			try
			{
				isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (Exception e)
			{
				AppUtils.logDebug("Gps provider error: " + e.getMessage());
			}

			try
			{
				isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception e)
			{
				AppUtils.logDebug("Network provider error: " + e.getMessage());
			}

			// Restore normal geofencing operation if needed
			if(isGPSProviderEnabled && isNetworkProviderEnabled)
			{
				// Monitoring restarts only when GPS and network are both enabled. With just one
				// enabled, monitoring is not restarted and no warning is shown.
				GeofenceManager.getInstance().setContext(context);
				GeofenceManager.getInstance().startMonitoring(null);
				//Remove notification if active
				NotificationHelper helper = new NotificationHelper(context);
				helper.cancelLocationNotification();
			}

			// If geolocation provider is not active, warn the user!
			if(!isGPSProviderEnabled && !isNetworkProviderEnabled)
			{
				NotificationHelper helper = new NotificationHelper(context);
				helper.showLocationNotification();
			}

			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().logf("Location mode changed - GPS: %b, Network: %b, Mode %s", isGPSProviderEnabled, isNetworkProviderEnabled, getLocationModeName(context));
			}
		}
	}
}
