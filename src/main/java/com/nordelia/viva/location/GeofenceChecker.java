/*
 * Decides whether a fresh location fix can be trusted for each saved gateway and what the location
 * code should do next. checkLocation first keeps the Wi-Fi-off warning in step with the Wi-Fi
 * state. It then scores every gateway on three things: accuracy against a distance-based limit, a
 * sudden move from inside to outside the home radius, and which home boundary was crossed. The
 * per-gateway flags are merged into one Result. That Result picks which follow-up service to start
 * through LocationAlertManager and, only when the fix is OK, which extreme accuracy alarm to
 * schedule or cancel.
 */
package com.nordelia.viva.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.nordelia.viva.NetworkStatus;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.WorkScheduler;
import com.nordelia.viva.models.GatewayLocation;
import com.nordelia.viva.models.GatewayLocations;
import com.nordelia.viva.models.LastGoodDistance;
import com.nordelia.viva.models.LastGoodDistances;

import logging.Logger2;
import app.util.AppUtils;

public class GeofenceChecker
{
  /**
   * Appended to the extreme accuracy alarm log lines to identify this class as their source.
   */
  public static final String TAG = "b";

  /**
   * Indicates the result of checking a location
   */
  public enum Result
  {
    Failed, // the location was accepted for no gateway
    OK, // the location was accepted for at least one gateway
    ResolutionAttempted // a location service was started to resolve the location
  }

  /**
   * runningHighAccuracyService only controls the per-gateway log lines and whether poor accuracy
   * restarts the high accuracy service. disableLocationPresenceLostCondition skips the
   * inside-to-outside check for every gateway.
   */
  static Result checkLocation(Context context, Location currentLocation, boolean runningHighAccuracyService, boolean disableLocationPresenceLostCondition)
  {
    GatewayLocations gatewayLocations = GatewayLocations.load(context);
    LastGoodDistances lastGoodDistances = LastGoodDistances.load(context);

    if (!NetworkStatus.isWifiOn(context))
    {
      // The preference acts as a once-per-outage latch, so the warning job is queued only once
      // while Wi-Fi stays off.
      if (!AppUtils.hasPref(context, "Wifi Off Warning Sent"))
      {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("Wifi is off. Setting notification job on queue");
        WorkScheduler.scheduleWifiWarning(context);
        AppUtils.setBoolPref(context, "Wifi Off Warning Sent", true);
      }
    }
    else
    {
      if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("Wifi is on. Removing any notification jobs on queue");
      // Removing the latch when Wi-Fi is back lets the next outage queue a new warning; any
      // pending job and visible notification are cleared as well.
      if (AppUtils.hasPref(context, "Wifi Off Warning Sent"))
        AppUtils.removePref(context, "Wifi Off Warning Sent");
      WorkScheduler.cancelWork(context, "wifiWarningSingleTag");
      NotificationHelper notificationHelper = new NotificationHelper(context);
      notificationHelper.cancelWifiNotification();
    }

    // With no gateways the loop below does nothing, no flag is set and the method returns Failed.
    if (Logger2.isLoggable(Log.INFO) && gatewayLocations.size() <= 0)
      Logger2.getInstance().log("WARNING!! Gateway location data missing.");

    boolean anyGeofenceCrossed = false;
    boolean anyPoorAccuracy = false;
    boolean presenceLostConditionMet = false;

    boolean checkHomeBoundaryExtremeAccuracyAlarm = false;
    boolean checkCloseProximityExtremeAccuracyAlarm = false;
    boolean checkAtHomeBoundaryExtremeAccuracyAlarm = false;

    for (GatewayLocation gatewaySettings : gatewayLocations.values())
    {
      // Stays true only when the fix is accurate enough and does not trigger the presence-lost
      // condition; only then is the gateway counted as crossed and its distance stored.
      boolean allowedGeofenceIgnore = true;

      float currentDistance = gatewaySettings.distanceFromGateway(currentLocation);
      // ignore the notice Math.min. We really want the lowest of the two values here!
      float accuracyRequired = currentDistance > 1000 ? Math.min(currentDistance * 0.3f, 2500) : currentDistance < 1000 ? 90 : 250;

      if (currentDistance > 1000)
      {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("Will check Location data at geofence %fm distance crossing for Gateway %s, with accuracy %fm using required accuracy %fm (30 percent rule)", currentDistance, gatewaySettings.getId(), currentLocation.getAccuracy(), accuracyRequired);
      } else
      {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("Will check Location data at geofence %fm distance crossing for Gateway %s, with accuracy %fm using required accuracy %fm", currentDistance, gatewaySettings.getId(), currentLocation.getAccuracy(), accuracyRequired);
      }

      // Accuracy is a radius in metres, so a smaller value is better; a fix passes only when
      // strictly below the limit.
      if (currentLocation.getAccuracy() < accuracyRequired)
      {
        if (runningHighAccuracyService)
        {
          if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormat("Location data at geofence %fm crossing accepted for Gateway %s, with accuracy: %fm", currentDistance, gatewaySettings.getId(), currentLocation.getAccuracy());
        }

        if (!disableLocationPresenceLostCondition && lastGoodDistances.hasLastGoodDistance(gatewaySettings.getId()))
        {
          double lastGoodDistance = lastGoodDistances.getLastGoodDistance(gatewaySettings.getId());

          // The last stored distance was inside the home radius and this one is at or beyond it.
          // The fix is then not recorded, and a no-presence check service is started after the
          // loop.
          if ((double) currentDistance >= gatewaySettings.getHomeRadius() && lastGoodDistance < gatewaySettings.getHomeRadius())
          {
            if (Logger2.isLoggable(Log.INFO))
              Logger2.getInstance().logFormat("LocationPresenceLostCondition with untrusted location for Gateway %s with distances, current: %fm, last good: %fm", gatewaySettings.getId(), currentDistance, lastGoodDistance);
            presenceLostConditionMet = true;
            allowedGeofenceIgnore = false;
          }
        }
      } else
      {
        if (runningHighAccuracyService)
        {
          if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormat("Location data at geofence %fm crossing ignored for Gateway %s, as accuracy was too high: %fm", currentDistance, gatewaySettings.getId(), currentLocation.getAccuracy());
        }
        // A fix below the required accuracy is never recorded. It leads to a retry only when the
        // caller is already running the high accuracy service.
        allowedGeofenceIgnore = false;
        anyPoorAccuracy = true;
      }

      if (allowedGeofenceIgnore)
      {
        // The boundary flags are collected across all gateways and acted on after the result is
        // known.
        if (gatewaySettings.isAtHome(currentLocation) || gatewaySettings.isOutsideOuterHomeBoundary(currentLocation))
        {
          // At home or beyond the outer boundary: the extreme accuracy alarm is no longer needed
          checkAtHomeBoundaryExtremeAccuracyAlarm = true;
        } else
        {
          // Between the boundaries: schedule the alarm for the boundary that was crossed
          if (gatewaySettings.crossedInsideOuterHomeBoundary(context, currentLocation))
          {
            checkHomeBoundaryExtremeAccuracyAlarm = true;
          } else if (gatewaySettings.crossedInsideInnerHomeBoundary(context, currentLocation))
          {
            checkCloseProximityExtremeAccuracyAlarm = true;
          }
        }

        anyGeofenceCrossed = true;
        // The stored distance becomes the "last good" value that the presence-lost test compares
        // against on the next call.
        LastGoodDistances.add(context, new LastGoodDistance(gatewaySettings.getId(), currentDistance));
      }
    }

    // Priority order: the presence-lost condition, then a poor-accuracy retry, then a plain
    // crossing. When a follow-up service is started, the result is still OK if another gateway was
    // accepted, and ResolutionAttempted otherwise.
    Result result = Result.Failed;

    if (presenceLostConditionMet)
    {
      LocationAlertManager.getInstance().startNoPresenceCheckService(context, "LocationPresenceLostCondition");
      result = anyGeofenceCrossed ? Result.OK : Result.ResolutionAttempted;
    } else if (runningHighAccuracyService && anyPoorAccuracy)
    {
      LocationAlertManager.getInstance().startHighAccuracyService(context, "PoorAccuracyCondition");
      result = anyGeofenceCrossed ? Result.OK : Result.ResolutionAttempted;
    } else if (anyGeofenceCrossed)
    {
      result = Result.OK;
    }

    // Alarm changes only happen for an OK result. The outer boundary wins over the inner one, and
    // both win over cancelling, even when different gateways set different flags.
    if (result == Result.OK)
    {
      if (checkHomeBoundaryExtremeAccuracyAlarm)
      {
        if (Logger2.isLoggable(Log.INFO))
          Logger2.getInstance().log("Starting ExtremeAccuracyLocationAlarm for outer boundary from " + TAG);
        LocationAlertManager.getInstance().startExtremeAccuracyAlarm(context, ExtremeAccuracyLocationAlarmReceiver.AlarmBoundary.OUTER_BOUNDARY);
      } else if (checkCloseProximityExtremeAccuracyAlarm)
      {
        if (Logger2.isLoggable(Log.INFO))
          Logger2.getInstance().log("Starting ExtremeAccuracyLocationAlarm for inner boundary from " + TAG);
        LocationAlertManager.getInstance().cancelExtremeAccuracyAlarm(context); // Stop this alarm before updating the alarm with an inner boundary alarm
        LocationAlertManager.getInstance().startExtremeAccuracyAlarm(context, ExtremeAccuracyLocationAlarmReceiver.AlarmBoundary.INNER_BOUNDARY);
      } else if (checkAtHomeBoundaryExtremeAccuracyAlarm)
      {
        if (Logger2.isLoggable(Log.INFO))
          Logger2.getInstance().log("Stopping ExtremeAccuracyLocationAlarm from " + TAG);
        LocationAlertManager.getInstance().cancelExtremeAccuracyAlarm(context);
      }
    }

    return result;
  }
}
