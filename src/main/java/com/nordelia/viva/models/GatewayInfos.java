/*
 * Gson wrapper for the server's list of gateways plus an optional silent action. GatewayLocations
 * walks the gateways by index using size and getGateway.
 */
package com.nordelia.viva.models;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class GatewayInfos {
    @SerializedName("gateways")
    private ArrayList<GatewayInfo> mGateways = new ArrayList<>();

    @SerializedName("action")
    private SilentAction mAction;

    /**
     * Returns true as soon as one gateway has both coordinates, and false for an empty list.
     */
    public boolean hasPosition() {
        for (GatewayInfo gatewayInfo : mGateways) {
            if (gatewayInfo.hasPosition()) {
                return true;
            }
        }

        return false;
    }

    public SilentAction getAction() {
        return mAction;
    }

    public GatewayInfo getGateway(int position) {
        return mGateways.get(position);
    }

    public boolean hasAction() {
        // An action counts only when it exists and its command string is non-empty.
        return mAction != null && !mAction.getCommand().isEmpty();
    }

    public int size() {
        return mGateways.size();
    }
}
