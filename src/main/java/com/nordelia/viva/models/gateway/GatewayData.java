/*
 * Gson model of the "gateway" object, holding only an id and a mode string.
 */
package com.nordelia.viva.models.gateway;

import com.google.gson.annotations.SerializedName;

public class GatewayData {
    @SerializedName("id")
    private String mId;

    @SerializedName("mode")
    private String mMode;
}
