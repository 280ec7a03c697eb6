/*
 * Gson model of a server command name and its data string, carried in GatewayInfos. hasAction
 * there treats an empty command as no action.
 */
package com.nordelia.viva.models;

import com.google.gson.annotations.SerializedName;

public class SilentAction {
    @SerializedName("cmd")
    private String mCommand;

    @SerializedName("data")
    private String mData;

    public String getCommand() {
        return mCommand;
    }

    public String getData() {
        return mData;
    }
}
