/*
 * Keeps one shared GeofenceManager that adds or removes the geofences of the saved gateway
 * locations through a GoogleApiClient connection. startMonitoring and stopMonitoring store the
 * caller's callback in a field and call connect. connect replaces any previous client and connects
 * with either the add callbacks or the remove callbacks, and the matching onConnected then calls
 * the geofencing client. Results reach the stored callback through onRegionsCreated,
 * onRegionsCleared or notifyFailure. setContext must be called first, because connect does nothing
 * without a stored context.
 */
package com.nordelia.viva.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nordelia.viva.AppUtilsKt;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.WorkScheduler;
import com.nordelia.viva.models.GatewayLocations;

import logging.Logger2;

import java.util.List;

/**
 * Registers and removes the geofences of the saved gateway locations.
 */
public class GeofenceManager
{
	/**
	 * The client is rebuilt on every connect, and the previous client is disconnected first.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * The add and remove paths share this callback, so each new start or stop call replaces the
	 * callback of any call still in progress. When it is null, results are only logged.
	 */
	private GeofenceCallback callback;
	/**
	 * Holds the application context taken in setContext, so the singleton never keeps an Activity
	 * alive.
	 */
	private Context context;

	private static GeofenceManager instance;

	private GeofenceManager() { }

	private ConnectionCallbacks addCallbacks = new ConnectionCallbacks()
	{
		@Override
		public void onConnected(Bundle connectionHint)
		{
			// If the client is no longer connected, isClientConnected has already reported the
			// failure, so this just returns.
			if (!isClientConnected())
			{
				return;
			}

			if (context != null)
			{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					GeofencingRequest request = buildGeofencingRequest();

					// A null request means there are no saved geofences, so nothing is registered.
					if (request != null)
					{
						LocationServices.getGeofencingClient(context).addGeofences(request, createPendingIntent())
								.addOnSuccessListener(new OnSuccessListener<Void>()
								{
									@Override
									public void onSuccess(Void aVoid)
									{
										onRegionsCreated();
									}
								})
								.addOnFailureListener(new OnFailureListener()
								{
									@Override
									public void onFailure(Exception e)
									{
										if (Logger2.isLoggable(Log.INFO))
										{
											Logger2.getInstance().logf("Registering geofence failed: %s", e.getMessage());
										}
										notifyFailure();
									}
								});
					}
				}
				else if (Logger2.isLoggable(Log.INFO))
				{
					Logger2.getInstance().log("Could not set up geofences. Permission not given.");
				}
			}
		}

		@Override
		public void onConnectionSuspended(int i)
		{
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Connecting to GoogleApiClient suspended.");
			}
			notifyFailure();
		}
	};

	private ConnectionCallbacks removeCallbacks = new ConnectionCallbacks()
	{
		@Override
		public void onConnected(Bundle connectionHint)
		{
			if (!isClientConnected())
			{
				return;
			}

			// Removal by PendingIntent drops every geofence registered with that same intent, so
			// no request ids are needed.
			LocationServices.getGeofencingClient(context).removeGeofences(createPendingIntent())
					.addOnSuccessListener(new OnSuccessListener<Void>()
					{
						@Override
						public void onSuccess(Void aVoid)
						{
							if (Logger2.isLoggable(Log.INFO))
							{
								Logger2.getInstance().log("Removed geofence(s)");
							}

							onRegionsCleared();
						}
					})
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(Exception e)
						{
							if (Logger2.isLoggable(Log.INFO))
							{
								Logger2.getInstance().logf("Removing geofence failed: %s", e.getMessage());
							}

							notifyFailure();
						}
					});
		}

		@Override
		public void onConnectionSuspended(int i)
		{
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Connecting to GoogleApiClient suspended.");
			}

			notifyFailure();
		}
	};

	private OnConnectionFailedListener connectionFailedListener = new OnConnectionFailedListener()
	{
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Connecting to GoogleApiClient failed.");
			}
			notifyFailure();
		}
	};

	/**
	 * A false result also calls notifyFailure, so callers only need to return.
	 */
	private boolean isClientConnected()
	{
		if (!googleApiClient.isConnected())
		{
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Registering geofence failed: Google API Client not connected");
			}
			notifyFailure();
			return false;
		}

		return true;
	}

	private void connect(ConnectionCallbacks callbacks)
	{
		if (context != null)
		{
			if (googleApiClient != null)
			{
				// Disconnecting the old client first keeps its callbacks from firing alongside the
				// new client's callbacks.
				googleApiClient.disconnect();
			}

			googleApiClient = new GoogleApiClient.Builder(context)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(callbacks)
						.addOnConnectionFailedListener(connectionFailedListener)
						.build();

			// Without fine location permission the client is built but not connected; instead, a
			// notification asks the user to grant the permission.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				NotificationHelper helper = new NotificationHelper(context);
				helper.showLocationPermissionNotification();
			}
			else
			{
				googleApiClient.connect();
			}
		}
	}

	private GeofencingRequest buildGeofencingRequest()
	{
		if (context != null)
		{
			// The geofences come from the saved gateway locations. A null or empty list produces
			// no request.
			List<Geofence> geofences = GatewayLocations.load(context).getGeofences();

			if (geofences == null || geofences.isEmpty())
			{
				return null;
			}

			GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
			// With both initial triggers set, the API reports enter for geofences the device is
			// already inside and exit for those it is outside, right after registration. This
			// gives the receiver the current state at once.
			builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
			builder.addGeofences(geofences);
			return builder.build();
		}

		return null;
	}

	private PendingIntent createPendingIntent()
	{
		// Each call uses the same receiver intent and request code 0, so the PendingIntent used
		// for removal matches the one used when adding.
		Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, AppUtilsKt.getPendingIntentFlags());
	}

	public interface GeofenceCallback
	{
		void onSuccess();
		void onFailure();
	}

	/**
	 * The instance is created on the first call, and later calls return the same object. Its
	 * context and callback fields are therefore shared by every caller.
	 */
	public static GeofenceManager getInstance()
	{
		if (instance == null)
		{
			instance = new GeofenceManager();
		}

		return instance;
	}

	/**
	 * A refresh runs as a removal. The callback queues WorkScheduler's geofence refresh whether
	 * the removal succeeds or fails. Without fine location permission, nothing happens.
	 */
	public static void refreshRegions(Context context)
	{
		if (isSuppressed("refreshRegions"))
		{
			return;
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			GeofenceCallback callback = new GeofenceCallback()
			{
				@Override
				public void onFailure()
				{
					WorkScheduler.scheduleGeofenceRefresh(context);
				}

				@Override
				public void onSuccess()
				{
					WorkScheduler.scheduleGeofenceRefresh(context);
				}
			};
			// setContext must come before stopMonitoring, because the removal path uses the stored
			// context.
			GeofenceManager.getInstance().setContext(context);
			GeofenceManager.getInstance().stopMonitoring(callback);
		}
	}

	private void onRegionsCleared()
	{
		if (callback != null)
		{
			callback.onSuccess();
		}
	}

	private void onRegionsCreated()
	{
		if (callback != null)
		{
			callback.onSuccess();
		}

		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("Geofences successfully created");
		}
	}

	private void notifyFailure()
	{
		if (callback != null)
		{
			callback.onFailure();
		}
	}

	public void stopMonitoring(GeofenceCallback callback)
	{
		if (isSuppressed("clearRegions"))
		{
			return;
		}

		// The callback is stored before connecting so that the removal callbacks can report to it.
		this.callback = callback;

		if (Logger2.isLoggable(Log.INFO))
		{
			Logger2.getInstance().log("Stopping geofence monitoring");
		}

		connect(removeCallbacks);
	}

	public void startMonitoring(GeofenceCallback callback)
	{
		if (isSuppressed("monitorRegion"))
		{
			return;
		}

		this.callback = callback;

		// With no saved gateway locations there is nothing to register. Only a later refresh is
		// scheduled, and the callback is not called.
		if (context != null && GatewayLocations.load(context).size() == 0)
		{
			// Make sure we will try again if no saved gateway locations already.
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Starting geofence monitoring (no saved Gateway Locations found)");
			}

			WorkScheduler.scheduleGeofenceRefresh(context);
		}
		else
		{
			if (Logger2.isLoggable(Log.INFO))
			{
				Logger2.getInstance().log("Starting geofence monitoring");
			}

			connect(addCallbacks);
		}
	}

	// Geofence operations are never suppressed.
	private static boolean isSuppressed(String operation)
	{
		return false;
	}

	public void setContext(Context context)
	{
		// The argument must not be null, because getApplicationContext is called on it.
		this.context = context.getApplicationContext();
	}
}
