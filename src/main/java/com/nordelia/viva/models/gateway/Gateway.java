/*
 * Gson model of one gateway's payload: gateway data, users, presets, devices and key/value states.
 * getControllableDevices builds an OnOffDevices set from devices that have an on/off, smart-light
 * or lock function, and from shortcut presets. Each device's on or locked flag comes from its
 * matching state entry. When a Context is given, a non-empty result is saved to the cache.
 */
package com.nordelia.viva.models.gateway;

import android.content.Context;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class Gateway {
    @SerializedName("gateway")
    private GatewayData mGatewayData;

    @SerializedName("users")
    private ArrayList<User> mUsers = new ArrayList<>();

    @SerializedName("presets")
    private ArrayList<Preset> mPresets = new ArrayList<>();

    @SerializedName("devices")
    private ArrayList<Device> mDevices = new ArrayList<>();

    @SerializedName("states")
    private ArrayList<State> mStates = new ArrayList<>();

    /**
     * Returns the value of the first state whose device id and key both match, read as true only
     * for "1"; no match, or any other value, gives false.
     */
    private boolean isDeviceValueTrue(Device device, String key) {
        for (State state : mStates) {
            if (state.getDeviceId().equals(device.getId()) && state.getKey().equals(key)) {
                return state.getValue().equals("1");
            }
        }
        return false;
    }

    public OnOffDevices getControllableDevices(Context context) {
        OnOffDevices onOffDevices = new OnOffDevices();

        for (Device device : mDevices) {
            // On/off and smart-light devices take their flag from the ON_OFF state, locks from
            // LOCKED; devices with none of these functions are left out.
            if (device.hasOnOffFunction() || device.hasSmartLightFunction()) {
                OnOffDevice onOffDevice = new OnOffDevice(device);
                onOffDevice.setOn(isDeviceOn(device));
                onOffDevices.addDevice(onOffDevice);
            }
            else if (device.isLock()) {
                OnOffDevice onOffDevice = new OnOffDevice(device);
                onOffDevice.setOn(isDeviceLocked(device));
                onOffDevices.addDevice(onOffDevice);
            }
        }

        // Presets are added after devices, so a preset with a device's id replaces that device in
        // the id-keyed map.
        for (Preset preset : mPresets) {
            if (preset.isShortcutType()) {
                onOffDevices.addDevice(new OnOffDevice(preset));
            }
        }

        // A null context skips caching, and an empty set never overwrites the stored cache.
        if (context != null && !onOffDevices.isEmpty()) {
            onOffDevices.saveCache(context);
        }

        return onOffDevices;
    }

    private boolean isDeviceOn(Device device) {
        return isDeviceValueTrue(device, "ON_OFF");
    }

    private boolean isDeviceLocked(Device device) {
        return isDeviceValueTrue(device, "LOCKED");
    }
}
