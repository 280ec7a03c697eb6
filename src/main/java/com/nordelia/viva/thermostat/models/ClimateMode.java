/*
 * Climate modes, each tied to the string resource id of its display label.
 */
package com.nordelia.viva.thermostat.models;

import com.nordelia.viva.R;

public enum ClimateMode {
    COOL(R.string.ac_settings_cool),
    HEAT(R.string.ac_settings_heat),
    DRY(R.string.ac_settings_dry),
    FAN(R.string.ac_settings_fan),
    AUTO(R.string.ac_settings_auto),
    /**
     * AIR_DRY reuses the label of DRY, so both modes show the same text.
     */
    AIR_DRY(R.string.ac_settings_dry),
    UNDEFINED(R.string.ac_settings_undefined_climate);

    private final int labelId;

    ClimateMode(int id) {
        labelId = id;
    }

    public final int getLabelId() {
        return labelId;
    }
}
