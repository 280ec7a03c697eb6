/*
 * Id-keyed collection of switchable entries that can be listed in display order and round-tripped
 * through SharedPreferences as JSON. Gateway fills it and saves it, and readCache restores the
 * last saved set. Both cache methods use the same preferences file and key.
 */
package com.nordelia.viva.models.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.annotations.SerializedName;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class OnOffDevices {
    @SerializedName("devices")
    private HashMap<String, OnOffDevice> mOnOffDevices = new HashMap<>();

    /**
     * Entries are keyed by id, so adding a second entry with the same id replaces the first.
     */
    public void addDevice(OnOffDevice onOffDevice) {
        mOnOffDevices.put(onOffDevice.getId(), onOffDevice);
    }

    public OnOffDevice getOnOffDevice(String id) {
        return mOnOffDevices.get(id);
    }

    /**
     * Splits entries by type, sorts each group by label and joins them as locks, then presets,
     * then all other devices. For example, lock "B", preset "A" and light "C" come out in the
     * order B, A, C.
     */
    public ArrayList<OnOffDevice> getOrderedOnOffDevicesArray() {
        ArrayList<OnOffDevice> devices = new ArrayList<>();
        ArrayList<OnOffDevice> presets = new ArrayList<>();
        ArrayList<OnOffDevice> lockDevices = new ArrayList<>();

        for (OnOffDevice onOffDevice : mOnOffDevices.values()) {
            if (onOffDevice.getType() == OnOffDevice.Type.PRESET) {
                presets.add(onOffDevice);
            }
            else if (onOffDevice.getType() == OnOffDevice.Type.LOCK) {
                lockDevices.add(onOffDevice);
            }
            else {
                devices.add(onOffDevice);
            }
        }

        sort(lockDevices);
        sort(presets);
        sort(devices);

        lockDevices.addAll(presets);
        lockDevices.addAll(devices);

        return lockDevices;
    }

    /**
     * Takes a comma-separated id list and returns the entries in that order. Unknown ids are
     * skipped, repeated ids repeat, and null gives an empty list. Ids are not trimmed, so "a, b"
     * looks up " b".
     */
    public ArrayList<OnOffDevice> getOrderedOnOffDevicesArray(String ids) {
        ArrayList<OnOffDevice> onOffDevices = new ArrayList<>();

        if (ids != null) {
            ArrayList<String> idArray = new ArrayList<>(Arrays.asList(ids.split(",")));

            for (String id : idArray) {
                OnOffDevice onOffDevice = mOnOffDevices.get(id);
                if (onOffDevice != null) {
                    onOffDevices.add(onOffDevice);
                }
            }
        }

        return onOffDevices;
    }

    private void sort(ArrayList<OnOffDevice> devices) {
        Collections.sort(devices, new Comparator<OnOffDevice>() {
            @Override
            public int compare(OnOffDevice lhs, OnOffDevice rhs) {
                // Labels must be non-null; the comparison is case-sensitive, so uppercase labels
                // sort before lowercase ones.
                return lhs.getLabel().compareTo(rhs.getLabel());
            }
        });
    }


    /**
     * Returns null when no cache is stored or its JSON is malformed; the malformed case is logged
     * when the logger allows it.
     */
    public static OnOffDevices readCache(Context context) {
        SharedPreferences settings = context.getSharedPreferences("VivaPreferences", 0);

        if (settings.contains("On Off Device Cache")) {
            try {
                return new Gson().fromJson(settings.getString("On Off Device Cache", ""), OnOffDevices.class);
            }
            catch (JsonSyntaxException e) {
                if (Logger2.isLoggable(4)) {
                    Logger2.getInstance().log("OnOffDevices failed to read cache due to malformed Json");
                }
            }
        }

        return null;
    }

    public void saveCache(Context context) {
        SharedPreferences settings = context.getSharedPreferences("VivaPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        editor.putString("On Off Device Cache", gson.toJson(this, OnOffDevices.class));
        // apply updates the in-memory preferences at once, writes to disk in the background and
        // does not report a failed write.
        editor.apply();
    }

    public boolean isEmpty() {
        return mOnOffDevices.isEmpty();
    }
}
