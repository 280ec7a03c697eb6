/*
 * Ends an extreme-accuracy burst. When its one-shot alarm fires, it logs, cancels both burst
 * alarms through ExtremeAccuracyLocationAlarmReceiver.cancelAlarms, and then passes the intent to
 * the AlarmReceiver base.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.AlarmReceiver;

import logging.Logger2;

public class ExtremeAccuracyStopperAlarmReceiver extends AlarmReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		attachContext(context);

		if(Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("ExtremeAccuracyStopperAlarmReceiver killing the ExtremeAccuracyLocationAlarmReceiver alarm.");
		}

		ExtremeAccuracyLocationAlarmReceiver.cancelAlarms(context);

		//Calls onReceive always.
		super.onReceive(context, intent);
	}
}
