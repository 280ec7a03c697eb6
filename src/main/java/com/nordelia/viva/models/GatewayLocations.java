/*
 * Holds a map from gateway id to GatewayLocation. It is built either from server GatewayInfos or
 * from the JSON saved in the "Gateways Locations" preference. Building from GatewayInfos also
 * clears alarm warning notifications whose saved gateway id no longer applies, and adds only
 * gateways that have a position. save writes the map back to that preference, and getGeofences
 * gathers every gateway's geofences for registration.
 */
package com.nordelia.viva.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.nordelia.viva.NotificationHelper;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.location.Geofence;

import com.google.gson.annotations.SerializedName;

import app.util.AppUtils;

public class GatewayLocations {
    @SerializedName("gatewaysLocation")
    private HashMap<String, GatewayLocation> mGatewayLocations = new HashMap<>();

    /**
     * Marked transient, so Gson leaves it out of the saved JSON.
     */
    private transient Context mContext;

    private GatewayLocations(Context context) {
        mContext = context;
    }

    public GatewayLocations(Context context, GatewayInfos gatewayInfos) {
        mContext = context;

        // Read the gateway ids for which alarm warnings have been sent
        String alarmOnWarningGatewayId = "";
        // The preference holds the id of the gateway for which the "alarm enabled" warning was
        // sent.
        if (AppUtils.hasPref(context, "Alarm Enabled Warning Sent Gateway ID")) {
            alarmOnWarningGatewayId = AppUtils.getPref(context, "Alarm Enabled Warning Sent Gateway ID");
        }

        String alarmOffWarningGatewayId = "";
        if (AppUtils.hasPref(context, "Alarm Disabled Warning Sent Gateway ID")) {
            alarmOffWarningGatewayId = AppUtils.getPref(context, "Alarm Disabled Warning Sent Gateway ID");
        }

        for (int loop = 0; loop < gatewayInfos.size(); ++loop) {
            GatewayInfo gatewayInfo = gatewayInfos.getGateway(loop);

            // The alarm is now off for the gateway that has the pending warning, so both the
            // preference and the unable-to-disarm notification are cleared.
            if (!gatewayInfo.isAlarmOn() && alarmOnWarningGatewayId.equals(gatewayInfo.getId())) {
                // Alarm is disabled, but warning has been sent for this gateway -> clear the warning
                AppUtils.removePref(context, "Alarm Enabled Warning Sent Gateway ID");
                new NotificationHelper(context).clearUnableToDisarmAlarmWarning();
            }

            // Clears the unable-to-arm warning once that gateway reports the alarm on, the home
            // network available or the user present.
            if ((gatewayInfo.isAlarmOn() || gatewayInfo.isHomeNetwork() || gatewayInfo.isPresent())
                    && alarmOffWarningGatewayId.equals(gatewayInfo.getId())) {
                // Alarm is enabled, home network is available or user is present, but warning has been sent for this gateway -> clear the warning
                AppUtils.removePref(context, "Alarm Disabled Warning Sent Gateway ID");
                new NotificationHelper(context).clearUnableToArmAlarmWarning();
            }

            // Gateways without both coordinate strings are logged and left out, so size() can be
            // smaller than gatewayInfos.size().
            if (gatewayInfo.hasPosition()) {
                // The current user's id lets GatewayLocation record whether any other user is
                // present.
                String userId = AppUtils.getPref(context, "User ID");
                GatewayLocation gatewayLocation = new GatewayLocation(gatewayInfo, userId);
                mGatewayLocations.put(gatewayInfo.getId(), gatewayLocation);
            } else if (Logger2.isLoggable(Log.INFO)) {
                Logger2.getLogger().logFormatted("Gateway %s, does not contain a position", gatewayInfo.getId());
            }
        }
    }

    public static GatewayLocations load(Context context) {
        final String json = AppUtils.getPref(context,"Gateways Locations");

        // With no saved JSON, an empty instance holding the given context is returned.
        return json.isEmpty() ? new GatewayLocations(context) : new Gson().fromJson(json, GatewayLocations.class);
    }

    public GatewayLocation get(String gatewayId) {
        return mGatewayLocations.get(gatewayId);
    }

    public String distancesString(Location location) {
        StringBuilder sb = new StringBuilder();

        for (GatewayLocation gatewayLoc : mGatewayLocations.values()) {
            // Locale.UK fixes the decimal point whatever the device locale is, giving text such as
            // "Gateway g1: 123.450000m, ".
            sb.append(String.format(Locale.UK, "Gateway %s: %fm, ", gatewayLoc.getId(), gatewayLoc.getLocation().distanceTo(location)));
        }

        return sb.toString();
    }

    public List<Geofence> getGeofences() {
        final List<Geofence> geofences = new ArrayList<>();

        for (GatewayLocation val : mGatewayLocations.values()) {
            // Concatenates each gateway's geofences in HashMap iteration order.
            geofences.addAll(val.getGeofences());
        }

        return geofences;
    }

    public void save() {
        // An empty map is never written, so a previously saved set stays in the preference.
        if (mGatewayLocations.size() > 0) {
            AppUtils.setStringPref(mContext,"Gateways Locations", new Gson().toJson(this));
        }
    }

    public int size() {
        return mGatewayLocations.size();
    }

    public Collection<GatewayLocation> values() {
        return mGatewayLocations.values();
    }
}
