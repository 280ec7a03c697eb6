/*
 * Map from gateway id to its last good distance, saved as JSON in the "Gateways Last Good
 * Distances" preference. add does a full load, put and save, so each call rewrites the whole
 * stored map. Readers call load and then getLastGoodDistance or hasLastGoodDistance.
 */
package com.nordelia.viva.models;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

import app.util.AppUtils;

public class LastGoodDistances {
    @SerializedName("lastGoodDistances")
    private HashMap<String, LastGoodDistance> mLastGoodDistances = new HashMap<>();

    public static LastGoodDistances load(Context context) {
        final String json = AppUtils.getPref(context,"Gateways Last Good Distances");

        return json.isEmpty() ? new LastGoodDistances() : new Gson().fromJson(json, LastGoodDistances.class);
    }

    public static void add(Context context, LastGoodDistance distance) {
        LastGoodDistances distances = LastGoodDistances.load(context);
        distances.put(distance);
        distances.save(context);
    }

    public float getLastGoodDistance(String id) {
        LastGoodDistance lastGoodDistance = mLastGoodDistances.get(id);
        // A gateway with no stored entry reads as 0.0. That makes both crossing checks in
        // GatewayLocation return false; hasLastGoodDistance can tell this case apart from a stored
        // 0.
        return lastGoodDistance != null ? lastGoodDistance.getLastGoodDistance() : 0.0f;
    }

    public boolean hasLastGoodDistance(String id) {
        return mLastGoodDistances.get(id) != null;
    }

    public void put(LastGoodDistance distance) {
        // An entry with the same id replaces the earlier one.
        mLastGoodDistances.put(distance.getId(), distance);
    }

    public void save(Context context) {
        AppUtils.setStringPref(context,"Gateways Last Good Distances", new Gson().toJson(this));
    }
}
