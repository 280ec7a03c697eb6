/*
 * Gson model of one gateway as the server reports it: id, coordinates as strings, home radius,
 * alarm state, automatic arm and disarm flags, and presence per gateway and per user. The methods
 * turn these raw fields into the values GatewayLocation stores: parsed coordinates, a defaulted
 * radius, combined alarm conditions and whether another user is present.
 */
package com.nordelia.viva.models;

import java.util.List;

import brand.BrandDefaults;

import com.google.gson.annotations.SerializedName;

public class GatewayInfo {
    @SerializedName("id")
    private String mId;

    @SerializedName("locationLat")
    private String mLatitude;

    @SerializedName("locationLng")
    private String mLongitude;

    @SerializedName("homeRadius")
    private int mHomeRadius;

    @SerializedName("state")
    private boolean mState;

    @SerializedName("autoOff")
    private boolean mAutoOff;

    @SerializedName("autoOn")
    private boolean mAutoOn;

    @SerializedName("homeNetwork")
    private boolean mHomeNetwork;

    @SerializedName("present")
    private boolean mPresent;

    @SerializedName("presentUsers")
    private List<UserPresence> presentUsers;

    int getHomeRadius() {
        // Return default home radius if 0
        return (mHomeRadius == 0) ? Double.valueOf(BrandDefaults.DEFAULT_HOME_RADIUS).intValue() : mHomeRadius;
    }

    public Double getLatitude() {
        Double value = null;

        try {
            // A non-numeric string yields null after the stack trace is printed. GatewayLocations
            // builds a location only after hasPosition has confirmed that both strings are
            // non-empty.
            value = Double.parseDouble(mLatitude);
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    public Double getLongitude() {
        Double value = null;

        try {
            value = Double.parseDouble(mLongitude);
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    public boolean isAnyOtherUserPresent(String currentUserId){

        // With no per-user list, the gateway-wide present flag is the answer.
        if(null == presentUsers){
            return isPresent();
        }

        for (UserPresence userPresence : presentUsers){

            // The current user's own entry is skipped. Any other entry marked present returns
            // true, and an empty list returns false.
            if(currentUserId.equals(userPresence.getUserId())) continue;

            if(userPresence.isPresent()) return true;

        }

        return false;
    }

    public String getId() {
        return mId;
    }

    boolean hasPosition() {
        // Checks only that both strings are non-null and non-empty, not that they parse as
        // numbers.
        return mLatitude != null && !mLatitude.isEmpty() && mLongitude != null && !mLongitude.isEmpty();
    }

    public boolean isAlarmOffWithAutoArmEnabled() {
        // Auto-arm counts only while the alarm is off. isAlarmOnWithAutoDisarmEnabled below is the
        // mirror case, counting auto-disarm only while the alarm is on.
        return mAutoOn && !mState;
    }

    public boolean isAlarmOn() {
        return mState;
    }

    public boolean isAlarmOnWithAutoDisarmEnabled() {
        return mAutoOff && mState;
    }

    public boolean isHomeNetwork() { return mHomeNetwork; }

    public boolean isPresent() {
        return mPresent;
    }

}
