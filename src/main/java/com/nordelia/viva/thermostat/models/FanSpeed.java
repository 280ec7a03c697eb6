/*
 * Fan speeds, each with a numeric priority and a string resource id for its label.
 */
package com.nordelia.viva.thermostat.models;

import com.nordelia.viva.R;

public enum FanSpeed {
    AUTO(3, R.string.ac_settings_auto),
    HIGH(2, R.string.ac_settings_high),
    /**
     * MIDDLE and MID share priority 1 and the same label, so they rank and display alike.
     */
    MIDDLE(1, R.string.ac_settings_middle),
    MID(1, R.string.ac_settings_middle),
    LOW(0, R.string.ac_settings_low),
    UNDEFINED(999, R.string.ac_settings_undefined_fan);

    private final int priority;
    private final int labelId;

    FanSpeed(int priority, int labelId) {
        this.priority = priority;
        this.labelId = labelId;
    }

    public final int getLabelId() {
        return labelId;
    }

    public final int getPriority() {
        return priority;
    }
}
