package com.nordelia.viva.models.gateway;

import json.JsonKey;

/**
 * One key/value reading for a device. Values are strings, so "1" is used as true.
 */
public class State {
    @JsonKey("deviceId")
    private String mDeviceId;

    @JsonKey("key")
    private String mKey;

    @JsonKey("value")
    private String mValue;

    @JsonKey("gatewayId")
    private String mGatewayId;

    @JsonKey("id")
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
