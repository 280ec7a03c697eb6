/*
 * Delayed one-shot work that shows the Wifi-off notification. createRequest schedules it 5 minutes
 * out under the wifiWarningSingleTag tag. doWork shows the notification without any further check
 * and reports success.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nordelia.viva.NotificationHelper;

import logging.Logger2;

import java.util.concurrent.TimeUnit;

public class WifiWarningWorker extends Worker
{
	public WifiWarningWorker(Context context, WorkerParameters params)
	{
		super(context, params);
	}

	private static final TimeUnit delayUnit = TimeUnit.MINUTES;

	public static OneTimeWorkRequest createRequest()
	{
		return new OneTimeWorkRequest.Builder(WifiWarningWorker.class).setInitialDelay(5, delayUnit).addTag("wifiWarningSingleTag").build();
	}

	@Override
	public Result doWork()
	{
		// The logger context is set first so that logging works in this background run.
		Logger2.getInstance().setContext(getApplicationContext());

		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("WifiWarningWorker started");
		}

		new NotificationHelper(getApplicationContext()).showWifiOffNotification();

		return Result.success();
	}
}
