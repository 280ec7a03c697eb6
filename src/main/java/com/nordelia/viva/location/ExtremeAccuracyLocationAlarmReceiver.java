/*
 * Runs a timed burst of high-accuracy location requests. scheduleAlarms sets a one-shot stopper
 * alarm and a repeating alarm that fires this receiver every minute. Each firing either starts the
 * high-accuracy service through LocationAlertManager or, when the device is at home on Wifi,
 * cancels its own repeating alarm. The stopper receiver ends the burst by calling cancelAlarms.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.REST.WifiReceiver;

import logging.Logger2;

public class ExtremeAccuracyLocationAlarmReceiver extends AlarmReceiver
{
	public static void scheduleAlarms(Context context, AlarmBoundary boundary)
	{
		// The burst lasts 10 minutes for INNER_BOUNDARY and 30 minutes for OUTER_BOUNDARY; 30 * 60
		// * 1000 gives 1,800,000 ms.
		int stopDurationm = 10;

		if(boundary == AlarmBoundary.OUTER_BOUNDARY)
		{
			stopDurationm = 30;
		}

		//Stop after '30' or '10' minutes
		scheduleAlarm(context, ExtremeAccuracyStopperAlarmReceiver.class, AlarmType.SINGLE, stopDurationm * 60 * 1000);

		//Request location every 60 seconds
		scheduleAlarm(context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmType.REPEATING, 60*1000);
	}

	public static void cancelAlarms(Context context)
	{
		cancelAlarm(context, ExtremeAccuracyStopperAlarmReceiver.class, AlarmType.SINGLE);
		cancelAlarm(context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmType.REPEATING);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		attachContext(context);

		if(WifiReceiver.isAtHomeOnWifi(context))
		{
			if(Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Stopping ExtremeAccuracyLocationAlarmReceiver, since you are at home on Wifi");
			}

			// Only the repeating alarm is cancelled here; the stopper alarm stays set and later
			// cancels both alarms.
			cancelAlarm(context, ExtremeAccuracyLocationAlarmReceiver.class, AlarmType.REPEATING);
		}
		else
		{
			String callerName = "ExtremeAccuracy";

			LocationAlertManager.getInstance().startHighAccuracyService(context, callerName);
		}

		//Calls onReceive always.
		super.onReceive(context, intent);
	}

	public enum AlarmBoundary
	{
		OUTER_BOUNDARY,
		INNER_BOUNDARY,
	}
}
