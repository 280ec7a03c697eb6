/*
 * Gson model of one state entry that ties a device id to a key and a string value. Gateway matches
 * deviceId and key to read flags, treating the value "1" as true.
 */
package com.nordelia.viva.models.gateway;

import com.google.gson.annotations.SerializedName;

public class State {
    @SerializedName("deviceId")
    private String mDeviceId;

    @SerializedName("key")
    private String mKey;

    @SerializedName("value")
    private String mValue;

    @SerializedName("gatewayId")
    private String mGatewayId;

    @SerializedName("id")
    private String mId;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
