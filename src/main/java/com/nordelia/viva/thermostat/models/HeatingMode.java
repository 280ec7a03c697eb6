/*
 * Heating modes whose mode string, returned by getMode, equals each constant's name.
 */
package com.nordelia.viva.thermostat.models;

public enum HeatingMode {
    COMFORT("COMFORT"),
    AWAY("AWAY"),
    SLEEP("SLEEP"),
    WORK("WORK"),
    VACATION("VACATION"),
    CUSTOM("CUSTOM");

    private final String mode;

    HeatingMode(String mode) {
        this.mode = mode;
    }

    public final String getMode() {
        return mode;
    }
}
