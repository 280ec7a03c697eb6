/*
 * Stores a gateway's position, home radius, auto-arm and auto-disarm flags, and other-user
 * presence, copied from a GatewayInfo and saved as JSON by GatewayLocations. From this it builds
 * geofences, one for each brand radius plus the configured home radius when that is not already
 * among them. It also tests a device location against fixed boundaries of 100, 300 and 1000 metres
 * and against the home radius. The crossing checks compare the current distance with the last good
 * distance that LastGoodDistances keeps for this gateway id.
 */
package com.nordelia.viva.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brand.BrandDefaults;

import com.google.android.gms.location.Geofence;

import com.google.gson.annotations.SerializedName;

public class GatewayLocation {
    /**
     * Distances are in metres, the unit Location.distanceTo returns.
     */
    private final static float AT_HOME_BOUNDARY = 100f;
    private final static float INNER_HOME_BOUNDARY = 300f;
    private final static float OUTER_HOME_BOUNDARY = 1000f;

    @SerializedName("id")
    private String mId;

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    @SerializedName("homeRadius")
    private double mHomeRadius;

    @SerializedName("alarmOnAutoOffEnabled")
    private boolean mAlarmOnAutoOffEnabled;

    @SerializedName("alarmOffAutoOnEnabled")
    private boolean mAlarmOffAutoOnEnabled;

    @SerializedName("anyOtherUserPresence")
    private boolean anyOtherUserPresence;

    GatewayLocation(GatewayInfo gatewayInfo, String currentUserId) {
        mId = gatewayInfo.getId();
        mLatitude = gatewayInfo.getLatitude();
        mLongitude = gatewayInfo.getLongitude();
        // GatewayInfo has already replaced a radius of 0 with the brand default. getHomeRadius
        // below also covers negative or zero values loaded from JSON.
        mHomeRadius = Integer.valueOf(gatewayInfo.getHomeRadius()).doubleValue();
        mAlarmOnAutoOffEnabled = gatewayInfo.isAlarmOnWithAutoDisarmEnabled();
        mAlarmOffAutoOnEnabled = gatewayInfo.isAlarmOffWithAutoArmEnabled();
        anyOtherUserPresence = gatewayInfo.isAnyOtherUserPresent(currentUserId);
    }

    private Geofence buildGeoFence(Double radiusId) {
        // One request ID per gateway and radius. For example, gateway "g1" with radius 300.0 gives
        // "VivaLocation_g1_300", so two radii that truncate to the same int would share an ID.
        final String formattedId = "VivaLocation_" + mId + "_" + radiusId.intValue();

        return new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(formattedId)

                // Set the transition types (enter and exit).
                .setTransitionTypes(3)

                // Set the circular region of this geofence.
                .setCircularRegion(mLatitude, mLongitude, radiusId.floatValue())

                // Set the expiration duration of the geofence; -1 means it never expires.
                .setExpirationDuration(-1L)

                // Create the geofence.
                .build();
    }

    private Location createLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    public boolean crossedInsideInnerHomeBoundary(Context context, Location location) {
        float distance = distanceFromGateway(location);
        float lastDistance = LastGoodDistances.load(context).getLastGoodDistance(mId);

        if (Logger2.isLoggable(Log.DEBUG)) {
            Logger2.log(String.format("crossedInsideInnerHomeBoundary for Gateway %s: %fm, lastGood: %fm", mId, distance, lastDistance));
        }

        // Reports an inward crossing of 300 m only if the previous good distance was outside it.
        // For example, 250 m now and 450 m before gives true. With no stored distance the last
        // value is 0, so the result is false.
        return distance <= INNER_HOME_BOUNDARY && lastDistance > INNER_HOME_BOUNDARY;
    }

    public boolean crossedInsideOuterHomeBoundary(Context context, Location location) {
        float distance = distanceFromGateway(location);
        float lastDistance = LastGoodDistances.load(context).getLastGoodDistance(mId);

        if (Logger2.isLoggable(Log.DEBUG)) {
            Logger2.log(String.format("crossedInsideOuterHomeBoundary for Gateway %s: %fm, lastGood: %fm", mId, distance, lastDistance));
        }

        // The same test at 1000 m. For example, 900 m now and 1200 m before gives true, while 900
        // m now and 950 m before gives false.
        return distance <= OUTER_HOME_BOUNDARY && lastDistance > OUTER_HOME_BOUNDARY;
    }

    public List<Geofence> getGeofences() {
        final List<Geofence> geofences = new ArrayList<>();

        // Adding configured home radius as a fallback, if it is not yet included in predefined radii
        boolean doesListContainConfiguredRadii = false;
        // Every brand radius gets a geofence. The flag records whether any of them, truncated to
        // int, equals the configured radius. A configured 250.0 matches a brand 250, but a
        // configured 250.5 never matches.
        for (Double radiusId : BrandDefaults.getHomeRadii()) {
            geofences.add(buildGeoFence(radiusId));
            if(!doesListContainConfiguredRadii){
                doesListContainConfiguredRadii = (radiusId.intValue()) == (getHomeRadius());
            }
        }
        if (!doesListContainConfiguredRadii) {
            // Runs when no brand radius matched. For example, brand radii of 300 and 1000 with a
            // home radius of 500 give three geofences.
            geofences.add(buildGeoFence(getHomeRadius()));
            
            if (Logger2.isLoggable(Log.INFO)) {
                Logger2.getLogger().logFormatted("Home radius geofence created for gateway: %s, radii: %d", mId, Double.valueOf(getHomeRadius()).intValue());
            }
        }

        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getLogger().logFormatted("Created geofence objects for gateway: %s, radii: %s", mId, Arrays.toString(BrandDefaults.getHomeRadii()));
        }

        return geofences;
    }

    public double getHomeRadius() {
        // A zero or negative radius is replaced by the default and written back to the field, so
        // later calls and any later save see the default.
        if (mHomeRadius <= 0){
            mHomeRadius = BrandDefaults.DEFAULT_HOME_RADIUS;
        }
        return mHomeRadius;
    }

    public float distanceFromGateway(Location location) {
        return location.distanceTo(getLocation());
    }

    public String getId() {
        return mId;
    }

    public Location getLocation() {
        // The provider string only labels the Location; distances use just the coordinates.
        return createLocation("Gateway: " + mId, mLatitude, mLongitude);
    }

    public boolean isAlarmOffAutoOnEnabled() {
        return mAlarmOffAutoOnEnabled;
    }

    public boolean isAlarmOnAutoOffEnabled() {
        return mAlarmOnAutoOffEnabled;
    }

    public boolean isAnyOtherUserPresence() {
        return anyOtherUserPresence;
    }

    public boolean isAtHome(Location location) {
        return distanceFromGateway(location) < AT_HOME_BOUNDARY;
    }

    public boolean isInsideInnerHomeBoundary(double latitude, double longitude) {
        // Strict comparisons mean a point exactly at the home radius is neither inside (this
        // method) nor outside (isOutsideInnerHomeBoundary).
        return distanceFromGateway(createLocation("", latitude, longitude)) < getHomeRadius();
    }

    public boolean isOutsideInnerHomeBoundary(double latitude, double longitude) {
        return distanceFromGateway(createLocation("", latitude, longitude)) > getHomeRadius();
    }

    public boolean isOutsideOuterHomeBoundary(Location location) {
        return distanceFromGateway(location) > OUTER_HOME_BOUNDARY;
    }
}
