/*
 * Gson model of one user's presence at a gateway. GatewayInfo.isAnyOtherUserPresent reads these
 * entries, skipping the current user's own.
 */
package com.nordelia.viva.models;

import com.google.gson.annotations.SerializedName;

public class UserPresence {

    @SerializedName("id")
    private String userId;

    @SerializedName("present")
    private boolean present;

    public String getUserId() {
        return userId;
    }

    public boolean isPresent() {
        return present;
    }
}
