/*
 * Background work that asks the server for gateway info through AppInfoCommand. When a usable
 * result comes back, it sets the shared GeofenceManager context and starts geofence monitoring
 * with no callback. A failed or unusable response is only logged.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;
import com.nordelia.viva.models.GatewayInfos;

import logging.Logger2;

import rest.AppInfoCommand;
import rest.Callback;

public class GeofenceRefreshWorker extends Worker
{
	public GeofenceRefreshWorker(Context context, WorkerParameters params)
	{
		super(context, params);
	}

	public static OneTimeWorkRequest createRequest()
	{
		// The tag lets other code find or cancel this work by name.
		return new OneTimeWorkRequest.Builder(GeofenceRefreshWorker.class).addTag("geofenceRefreshSingleTag").build();
	}

	@Override
	public Result doWork()
	{
		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("GeofenceRefreshWorker::backgroundWork");
		}

		AppInfoCommand command = new AppInfoCommand(getApplicationContext());
		Callback<GatewayInfos> callback = new Callback<GatewayInfos>()
		{
			@Override
			public void onSuccess(GatewayInfos gi)
			{
				// Monitoring starts only for a result that is non-null, non-empty and reports a
				// position. For example, a result with two gateways but no position is only
				// logged.
				if(gi != null && gi.size() > 0 && gi.hasPosition())
				{
					GeofenceManager.getInstance().setContext(GeofenceRefreshWorker.this.getApplicationContext());
					GeofenceManager.getInstance().startMonitoring(null);
				}
				else
				{
					if (Logger2.isLoggable(Log.INFO))
					{
						Logger2.getInstance().log("GeofenceRefreshWorker gateway returned invalid gateway data from app/info");
					}
				}
			}

			@Override
			public void onError(VolleyError error)
			{
				if (Logger2.isLoggable(Log.INFO))
				{
					Logger2.getInstance().log("GeofenceRefreshWorker failed to retrieve gateway data from app/info");
				}
			}
		};

		command.addListener(callback);
		command.setSynchronous(true);
		command.execute();

		// Success is returned whatever the command's outcome, so WorkManager never retries this
		// request.
		return Result.success();
	}
}
