package com.nordelia.viva.models.gateway;

import json.JsonKey;

/**
 * A preset entry. Only presets of type "SHORTCUT" become controllable entries.
 */
public class Preset {
    @JsonKey("id")
    private String mId;

    @JsonKey("type")
    private String mType;

    @JsonKey("label")
    private String mLabel;

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        return mLabel;
    }

    /**
     * The match is exact and case-sensitive, and the type must be non-null.
     */
    boolean isShortcutType() {
        return getType().equals("SHORTCUT");
    }
}
