/*
 * Base class for foreground services that collect fused location fixes until one can be used, and
 * then report it to the platform. shouldStart resets per-run state and checks permission and
 * airplane mode. onCreate obtains the fused client, and doWork registers a callback on the main
 * looper. Each fix goes through GeofenceChecker. An OK result sends it with GpsLocationCommand,
 * and that command's onSuccess or onError callback ends the service. Subclasses only choose the
 * request priority, and the public shutDown is disabled so that only these internal paths stop the
 * service.
 */
package com.nordelia.viva.location;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nordelia.viva.ForegroundService;
import com.nordelia.viva.MainActivity;
import com.nordelia.viva.NetworkStatus;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.R;
import com.nordelia.viva.models.GatewayLocations;

import rest.AppInfoCommand;
import rest.Callback;
import rest.GpsLocationCommand;

import logging.Logger2;
import app.util.AppUtils;

public abstract class LocationService extends ForegroundService implements rest.Callback<Void>
{
  /**
   * Read from the start intent and passed to GeofenceChecker so that subclasses' callers can skip
   * the presence-lost check.
   */
  private boolean disablePresenceLost = false;
  /**
   * Counts the fixes processed in the current run; reset to 1 in shouldStart.
   */
  private int retryCount = 1;
  private FusedLocationProviderClient fusedClient = null;
  /**
   * Kept so the same callback object can be unregistered later; stays null until doWork has run.
   */
  LocationCallback locationCallback = null;
  /**
   * Taken from the start intent and sent with the reported location.
   */
  private String callerName = null;

  /**
   * Logs received location information
   */
  private void logLocation(Location location)
  {
    if (Logger2.isLoggable(Log.INFO))
    {
      Logger2.getInstance().logFormat("%s location data received %s accuracy: %fm distance from %s", getClass().getSimpleName(), "with", location.getAccuracy(), GatewayLocations.load(getApplicationContext()).distancesString(location));
    }
  }

  /**
   * Cache and send a new GPS location to the platform
   */
  private void cacheAndReport(Location lastLocation)
  {
    // A one-shot request: the first fix after the flag is set is given to the web view, if
    // MainActivity exists, and the flag is cleared either way.
    if (AppUtils.getBoolPref(getApplicationContext(), "Cache Location for Webapp", Boolean.FALSE) == true)
    {
      MainActivity instance = MainActivity.getInstance2();

      if (instance != null)
        instance.setWebLocation(lastLocation.getLatitude(), lastLocation.getLongitude());

      AppUtils.setBoolPref(getApplicationContext(), "Cache Location for Webapp", Boolean.FALSE);
    }

    GpsLocationCommand command = new GpsLocationCommand(getApplicationContext());
    command.addListener(this);
    // Accuracy is rounded to whole metres, for example 12.6 m is sent as 13. Registering this
    // service as listener makes the command's onSuccess or onError end the service.
    command.sendLocationIfChanged(lastLocation.getLatitude(), lastLocation.getLongitude(), Math.round(lastLocation.getAccuracy()), this.getClass(), this.callerName);
    new AppInfoCommand(getApplicationContext()).execute();
  }

  /**
   * Checks if this is possible to start tracking. Shows a notification if
   * the location permission is missing
   */
  public static boolean canStartTracking(Context context)
  {
    // Only fine location counts here, although startLocationUpdates also accepts coarse location
    // alone.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    {
      NotificationHelper helper = new NotificationHelper(context);
      helper.showLocationPermissionNotification();
      return false;
    }

    if (NetworkStatus.isAirplaneModeOn(context))
      return false;

    return true;
  }

  private void startLocationUpdates()
  {
    LocationRequest locationRequest = LocationRequest.create();
    // Asks for a fix every second and accepts them as often as every 500 ms, at the subclass's
    // priority.
    locationRequest.setInterval(1000);
    locationRequest.setFastestInterval(500);
    locationRequest.setPriority(getPriority());

    this.locationCallback = new LocationCallback()
    {
      @Override
      public void onLocationResult(com.google.android.gms.location.LocationResult locationResult)
      {
        if (locationResult == null)
          return;

        final Location currentLocation = locationResult.getLastLocation();

        logLocation(currentLocation);

        // Fixes with retryCount 1 to 10 are processed; the next one sees 11 and stops the service,
        // so at most ten fixes are checked per run.
        if (LocationService.this.retryCount > 10)
        {
          Logger2.getInstance().logFormat("%s location updates maximum retries exceeded, stopping updates.", getClass().getSimpleName());
          removeLocationUpdates();
          stopService();
        } else
        {
          if (Logger2.isLoggable(Log.INFO) && disablePresenceLost)
            Logger2.getInstance().logFormat("%s LocationPresenceLostCondition disabled", getClass().getSimpleName());

          // Passes false for the high accuracy flag, so a poor fix never restarts the high
          // accuracy service from here.
          switch (GeofenceChecker.checkLocation(LocationService.this.getApplicationContext(), currentLocation, false, disablePresenceLost))
          {
            case OK:
              removeLocationUpdates();
              cacheAndReport(currentLocation);
              break;
            case ResolutionAttempted:
              removeLocationUpdates();
              stopService();
              break;
            // A rejected fix keeps updates running for the next one. The service stops early only
            // when the device is in Doze, which can be checked on Android 6.0 and later.
            case Failed:
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
              {
                PowerManager powerManager = (PowerManager) LocationService.this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (powerManager.isDeviceIdleMode())
                {
                  if (Logger2.isLoggable(Log.INFO))
                    Logger2.getInstance().logFormat("Doze mode detected, so stopping %s", getClass().getSimpleName());
                  removeLocationUpdates();
                  stopService();
                }
              }
              break;
            default:
              break;
          }

          // Incremented after every processed fix, whatever the result.
          LocationService.this.retryCount++;
        }
      }
    };

    // Either fine or coarse permission is enough to register. Without both, no updates are
    // requested and the service waits for its timeout.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    {
      // No permission given to the service
      if (Logger2.isLoggable(Log.INFO))
        Logger2.getInstance().logFormat("Permission not given to use location in %s", LocationService.class.getSimpleName());
      return;
    }

    // Callbacks run on the main thread.
    fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
  }

  /**
   * Priority constant passed to the LocationRequest.
   */
  public abstract int getPriority();

  @Override
  public Notification buildNotification()
  {
    String contentText = String.format(getString(R.string.service_notification_title_location), getString(R.string.app_name));

    NotificationHelper helper = new NotificationHelper(getApplicationContext());
    return helper.buildForegroundNotification(contentText, null);
  }

  @Override
  public boolean shouldStart(Intent intent)
  {
    // Runs at every start, so each run starts with a fresh retry count and the intent's
    // presence-lost setting.
    disablePresenceLost = intent.getBooleanExtra("disable presence lost", false);
    retryCount = 1;

    if (Logger2.isLoggable(Log.INFO))
      Logger2.getInstance().logFormat("%s startLocationTracking", getClass().getSimpleName());

    return canStartTracking(getApplicationContext());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The client must exist before doWork; startLocationUpdates and removeLocationUpdates both use
    // it.
    fusedClient = LocationServices.getFusedLocationProviderClient(this);
  }

  @Override
  public void onDestroy()
  {
    // Unregisters the callback so that no fixes reach a destroyed service.
    removeLocationUpdates();
    super.onDestroy();
  }

  @Override
  public void onError(VolleyError e)
  {
    if (Logger2.isLoggable(Log.INFO))
      Logger2.getInstance().logFormat("app/gps/location onError: stopping %s message:%s", getClass().getSimpleName(), e.getMessage());
    // Reporting failed; super.shutDown is called because this class's own shutDown only logs.
    super.shutDown();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    this.callerName = intent.getStringExtra("callerName");
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onSuccess(Void ignored)
  {
    if (Logger2.isLoggable(Log.INFO))
      Logger2.getInstance().logFormat("app/gps/location onSuccess: stopping %s", getClass().getSimpleName());
    // The location was sent, so the run is over.
    super.shutDown();
  }

  private void removeLocationUpdates()
  {
    // nothing to remove where the service stopped before it asked for updates
    if (locationCallback != null) fusedClient.removeLocationUpdates(locationCallback);
  }

  private void stopService()
  {
    // Goes straight to the base implementation, past the logging-only override below.
    super.shutDown();
  }

  @Override
  public void doWork()
  {
    startLocationUpdates();
  }

  @Override
  public void onTimeout()
  {
    super.shutDown();
  }

  @Override
  public void shutDown() // This overrides the shutDown() and disables the instant stopping of the service.
  {
    Logger2.getInstance().logFormat("%s was tried stopped, but stop() is overridden and the service cannot be stopped this way", getClass().getSimpleName());
  }
}
