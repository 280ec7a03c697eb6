/*
 * Reads device settings that affect connectivity and alerts: the Wi-Fi setting, mobile data, the
 * app's notification permission, location providers and airplane mode. refresh overwrites all five
 * fields from the current system state. logStatus refreshes before writing them as one INFO line,
 * so the fields are only as current as the last refresh. The static helpers read single settings
 * or log location details without an instance.
 */
package com.nordelia.viva;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.Logger2;
import app.util.AppUtils;

public class NetworkStatus {

    private boolean wifiOn = false;
    private boolean mobileDataOn = false;
    private boolean appNotificationsEnabled = false;
    private boolean locationEnabled = false;
    private boolean airplaneModeOn = false;

    NetworkStatus() {}

    /**
     * Checks if Location Services is enabled on the user devices
     *
     * @return boolean location services is enabled (true/false)
     */
    static boolean isLocationEnabled(Context context) {
        // True when either the GPS or the network provider is on; unlike logLocationProviders,
        // exceptions from these checks are not caught here.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    private boolean isMobileDataEnabled(Context context) {
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager skips the SIM check rather than failing, while an absent SIM
        // returns false at once.
        if (telephonyService!=null && telephonyService.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            // no SIM card, so no mobile data
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the global "mobile_data" setting with 0 as the default when unset; only the value
        // 1 counts as on.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    private boolean areAppNotificationsEnabled(Context context) {
        // Assume enabled if the check cannot be performed
        boolean areNotificationsEnabled = true;
        final AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();

        String packageName = context.getApplicationContext().getPackageName();

        int uid = appInfo.uid;

        Class appOpsClass = null;
        // checkOpNoThrow and OP_POST_NOTIFICATION are reached through reflection. The field is
        // static, so the argument given to get is ignored. Its int is the op code checked against
        // this app's uid and package name.
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());

            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = (Integer) opPostNotificationValue.get(Integer.class);

            int mode = ((Integer)checkOpNoThrowMethod.invoke(mAppOps, value, uid, packageName));
            // Only MODE_ALLOWED counts as enabled; any other returned mode reports false.
            areNotificationsEnabled = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Any of the five caught reflection failures leaves the initial true in place; exceptions
        // of other types are not caught and propagate to refresh.
        return areNotificationsEnabled;
    }

    static void logLocationPermission(Context context) {
        // The permission check is logged only from API 23, where runtime permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Logger2.isLoggable(Log.INFO))
                Logger2.getInstance().logFormat("Location App Permission Enabled: %b",
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    static void logLocationProviders(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Each provider is queried in its own try block, so a failure on one logs false for it
        // without hiding the other's state.
        boolean gpsEnabled = false;
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            AppUtils.logDebug("Gps provider error: " + e.getMessage());
        }
        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormat("GPS Enabled: %b", gpsEnabled);

        boolean networkEnabled = false;
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            AppUtils.logDebug("Network provider error: " + e.getMessage());
        }
        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormat("Network Enabled: %b", networkEnabled);

        logLocationPermission(context);
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any non-zero value counts as on; an unset setting reads as 0, meaning off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isWifiOn(Context context) {
        // Reads the global Wi-Fi setting with the same non-zero rule and 0 default as
        // isAirplaneModeOn.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0) != 0;
    }

    public void refresh(Context context) {
        // If one check throws, the fields after it keep their previous values, since assignment
        // stops at the exception.
        wifiOn = isWifiOn(context);
        mobileDataOn = isMobileDataEnabled(context);
        appNotificationsEnabled = areAppNotificationsEnabled(context);
        locationEnabled = isLocationEnabled(context);
        airplaneModeOn = isAirplaneModeOn(context);
    }

    void logStatus(Context context) {
        refresh(context);
        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormat("Wifi Enabled: %b, Mobile Data Enabled: %b, App Notifications Enabled: %b, Location Services Enabled: %b, Airplane Mode Enabled: %b",
                    wifiOn, mobileDataOn, appNotificationsEnabled, locationEnabled, airplaneModeOn);
    }
}
