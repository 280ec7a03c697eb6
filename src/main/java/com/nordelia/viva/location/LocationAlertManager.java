/*
 * Single access point through which the location code starts its follow-up services and schedules
 * or cancels the extreme accuracy alarm. Each start method checks isEnabled before acting. The
 * three location services are told whether the foreground service setting is disabled.
 */
package com.nordelia.viva.location;

import android.content.Context;

import com.nordelia.viva.AppUtilsKt;
import com.nordelia.viva.VivaForegroundService;

import logging.Logger2;

public class LocationAlertManager
{
  private static LocationAlertManager instance;

  /**
   * Created lazily on first use and then reused for the life of the process.
   */
  public static LocationAlertManager getInstance()
  {
    if (LocationAlertManager.instance == null)
      LocationAlertManager.instance = new LocationAlertManager();

    return LocationAlertManager.instance;
  }

  private LocationAlertManager()
  {
  }

  // Every location feature is currently enabled
  private boolean isEnabled(String name)
  {
    return true;
  }

  public void startHighAccuracyService(Context context, String callerName)
  {
    if (isEnabled("HighAccuracyLocationService"))
    {
      // Without an exemption from battery optimization the request is dropped silently, and the
      // caller is not told.
      if (!AppUtilsKt.isBatteryOptimizationExempt(context)) return;

      Logger2.getInstance().log("TEST HighAccuracyLocationService starting...");
      // The last argument is true when VivaForegroundService reports the foreground service as
      // disabled.
      HighAccuracyLocationService.start(context, callerName, !VivaForegroundService.isForegroundServiceEnabled(context));
    }
  }

  void startNoPresenceCheckService(Context context, String callerName)
  {
    if (isEnabled("HighAccuracyNoPresenceCheckLocationService"))
    {
      HighAccuracyNoPresenceCheckLocationService.start(context, callerName, !VivaForegroundService.isForegroundServiceEnabled(context));
    }
  }

  void startReportLocationService(Context context, Double lat, Double lon, int precision, Class<?> classType, String callerName)
  {
    if (isEnabled("ReportLocationService"))
    {
      ReportLocationService.start(context, lat, lon, precision, classType, !VivaForegroundService.isForegroundServiceEnabled(context), callerName);
    }
  }

  void startExtremeAccuracyAlarm(Context context, ExtremeAccuracyLocationAlarmReceiver.AlarmBoundary alarmBoundary)
  {
    if (isEnabled("ExtremeAccuracyLocationAlarmReceiver"))
    {
      ExtremeAccuracyLocationAlarmReceiver.scheduleAlarms(context, alarmBoundary);
    }
  }

  void cancelExtremeAccuracyAlarm(Context context)
  {
    // Unlike the start methods, cancelling is not gated by isEnabled.
    ExtremeAccuracyLocationAlarmReceiver.cancelAlarms(context);
  }
}
