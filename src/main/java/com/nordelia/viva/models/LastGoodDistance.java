/*
 * Gson record pairing a gateway id with a distance in metres. LastGoodDistances stores these
 * records by id, and GatewayLocation's crossing checks read them back.
 */
package com.nordelia.viva.models;

import com.google.gson.annotations.SerializedName;

public class LastGoodDistance {
    @SerializedName("id")
    private String mId;

    @SerializedName("lastGoodDistance")
    private float mLastGoodDistance;

    public LastGoodDistance(String id, float distance) {
        mId = id;
        mLastGoodDistance = distance;
    }

    public String getId() {
        return mId;
    }

    float getLastGoodDistance() {
        return mLastGoodDistance;
    }
}
