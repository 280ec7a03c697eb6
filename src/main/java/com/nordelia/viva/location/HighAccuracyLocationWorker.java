/*
 * Work that starts the high-accuracy location service through LocationAlertManager, either
 * periodically or once after a delay, unless the device is at home on Wifi. It reports success in
 * every case.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nordelia.viva.REST.WifiReceiver;

import logging.Logger2;

import java.util.concurrent.TimeUnit;

public class HighAccuracyLocationWorker extends Worker
{
	private static final TimeUnit timeoutUnit = TimeUnit.SECONDS;
	private static final TimeUnit intervalUnit = TimeUnit.MINUTES;
	private static final TimeUnit flexUnit = intervalUnit;

	public HighAccuracyLocationWorker(Context context, WorkerParameters params)
	{
		super(context, params);
	}

	public static PeriodicWorkRequest createRepeatingRequest()
	{
		// The work repeats every 15 minutes, which is WorkManager's minimum period, with a
		// 5-minute flex. Each run therefore falls within the last 5 minutes of its period.
		return new PeriodicWorkRequest.Builder(HighAccuracyLocationWorker.class, 15, intervalUnit, 5, flexUnit).addTag("RepeatingHighAccuracyLocationWorkTag").build();
	}

	public static OneTimeWorkRequest createSingleRequest()
	{
		// Runs once, no sooner than 40 seconds after it is enqueued.
		return new OneTimeWorkRequest.Builder(HighAccuracyLocationWorker.class).setInitialDelay(40, timeoutUnit).build();
	}

	@Override
	public Result doWork()
	{
		// The logger context is set here so that logging works in this background run.
		Logger2.getInstance().setContext(getApplicationContext());

		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("HighAccuracyLocationWorker started");
		}

		if(WifiReceiver.isAtHomeOnWifi(getApplicationContext()))
		{
			if(Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Skipping HighAccuracyLocationService, since you are at home on Wifi");
			}
		}
		else
		{
			String callerName = "HighAccuracyLocationWorker";

			LocationAlertManager.getInstance().startHighAccuracyService(getApplicationContext(), callerName);
		}

		// Success is returned in both branches, so no retry is ever requested.
		return Result.success();
	}
}
