/*
 * Switchable entry built from a gateway device or preset, holding its id, label, type, on state,
 * activity state and disconnected flag. It is Gson-annotated so that OnOffDevices can serialize it
 * into its cache.
 */
package com.nordelia.viva.models.gateway;

import com.google.gson.annotations.SerializedName;

public class OnOffDevice {

    public enum Type {
        ON_OFF,
        ON_OFF_LIGHT,
        SMART_LIGHT,
        PRESET,
        LOCK
    }

    public enum ActiveState {
        NONE,
        IN_FLIGHT
    }

    @SerializedName("id")
    private String mId;

    @SerializedName("label")
    private String mLabel;

    @SerializedName("type")
    private Type mType;

    @SerializedName("on")
    private boolean mOn;

    @SerializedName("activeState")
    private ActiveState mActiveState = ActiveState.NONE;

    @SerializedName("disconnected")
    private boolean mDisconnected;

    /**
     * Type checks run in priority order, so a device that is both a smart light and a lock becomes
     * SMART_LIGHT; a device matching none becomes ON_OFF.
     */
    OnOffDevice(Device device) {
        if (device.hasSmartLightFunction()) {
            mType = Type.SMART_LIGHT;
        }
        else if (device.isLight()) {
            mType = Type.ON_OFF_LIGHT;
        }
        else if (device.isLock()) {
            mType = Type.LOCK;
        }
        else {
            mType = Type.ON_OFF;
        }

        mId = device.getId();
        mLabel = device.getLabel();
        mDisconnected = device.getDisconnected();
    }

    /**
     * Presets never set the disconnected flag or an on state, so isOn stays false unless setOn is
     * called.
     */
    OnOffDevice(Preset preset) {
        mType = Type.PRESET;
        mId = preset.getId();
        mLabel = preset.getLabel();
    }

    public ActiveState getActiveState() {
        return mActiveState;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public Type getType() {
        return mType;
    }

    /**
     * A disconnected device reports off whatever on state was set.
     */
    public boolean isOn() {
        return !mDisconnected && mOn;
    }

    public void setActiveState(ActiveState activeState) {
        mActiveState = activeState;
    }

    public void setOn(boolean state) {
        mOn = state;
    }
}
