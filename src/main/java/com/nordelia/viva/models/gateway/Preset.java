/*
 * Gson model of a gateway preset with an id, a type and a label; toString shows the label.
 */
package com.nordelia.viva.models.gateway;

import com.google.gson.annotations.SerializedName;

public class Preset {
    @SerializedName("id")
    private String mId;

    @SerializedName("type")
    private String mType;

    @SerializedName("label")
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
     * Only a type of exactly "SHORTCUT" qualifies, and a null type throws.
     */
    boolean isShortcutType() {
        return getType().equals("SHORTCUT");
    }
}
