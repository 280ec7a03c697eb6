/*
 * Gson-mapped holder for the JSON "gateways" array; the getter and setter pass the same list
 * reference, without copying.
 */
package com.nordelia.viva.calvaria.models;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public final class GatewayAccessListResponse {

    @SerializedName("gateways")
    private ArrayList<CalvaRiaObj> gateways;

    public final ArrayList<CalvaRiaObj> getGateways() {
        return gateways;
    }

    public final void setGateways(ArrayList<CalvaRiaObj> gateways) {
        this.gateways = gateways;
    }
}
