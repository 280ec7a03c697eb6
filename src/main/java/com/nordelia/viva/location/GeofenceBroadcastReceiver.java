/*
 * Handles geofence transition broadcasts from Google Play services. It parses the intent into a
 * GeofencingEvent and drops errors and any transition other than enter or exit. For the rest it
 * logs the triggering geofences and passes the triggering location to GeofenceChecker. Only when
 * that check returns OK is the position sent on for immediate reporting through
 * LocationAlertManager.
 */
package com.nordelia.viva.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import logging.Logger2;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The logger context is set before any logging call in this receiver.
		Logger2.getInstance().setContext(context);

		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("GeofenceBroadcastReceiver onReceive");
		}

		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		// A null event is ignored and nothing is logged for it.
		if (event != null)
		{
			if (event.hasError())
			{
				if (Logger2.isLoggable(Log.INFO))
				{
					Logger2.getInstance().log(String.format("GeofenceBroadcastReceiver event error: %s", event.getErrorCode()));
				}
			}
			else
			{
				int geofenceTransition = event.getGeofenceTransition();

				// Test that the reported transition was of interest.
				if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
				{
					Location location = event.getTriggeringLocation();
					
					if (location != null)
					{
						if (Logger2.isLoggable(Log.INFO))
						{
							Logger2.getInstance().logf("Received %d triggering geofences. " + "" + "Event accuracy: %fm", event.getTriggeringGeofences().size(), location.getAccuracy());

							StringBuilder idsBuilder = new StringBuilder();
							for(Geofence geofence : event.getTriggeringGeofences())
							{
								String id = geofence.getRequestId();
								String[] parts = id.split("_");
								
								idsBuilder.append(parts[parts.length -1]).append(" ");
							}

							StringBuilder builder = new StringBuilder();
							// This produces, for example, "Crossed inside Geofence(s): g1, g2, ",
							// where every id is followed by a comma, including the last one.
							builder.append(String.format(Locale.UK, "Crossed %s Geofence(s): ", geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "inside " : "outside "));
							
							for (Geofence g : event.getTriggeringGeofences())
							{
								builder.append(g.getRequestId());
								builder.append(", ");
							}

							Logger2.getInstance().log(builder.toString());
						}

						// Only an OK result leads to a report. Accuracy is rounded to whole
						// meters, so 12.6 m is sent as 13.
						if (GeofenceChecker.checkLocation(context, location, true, false) == GeofenceChecker.Result.OK)
						{
							// Always report new location immediately as well
							LocationAlertManager.getInstance().startReportLocationService(context, location.getLatitude(), location.getLongitude(), Math.round(location.getAccuracy()), getClass(), "GeofenceReceiver");
						}
					}
					else if (Logger2.isLoggable(Log.INFO))
					{
						Logger2.getInstance().log(String.format("GeofenceBroadcastReceiver triggered with null Location"));
					}
				}
			}
		}
	}
}
