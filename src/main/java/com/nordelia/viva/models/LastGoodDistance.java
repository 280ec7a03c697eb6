package com.nordelia.viva.models;

import serialization.JsonKey;

/**
 * Last accepted distance in meters for one gateway, keyed by gateway id.
 */
public class LastGoodDistance {
    @JsonKey("id")
    private String mId;

    @JsonKey("lastGoodDistance")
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
