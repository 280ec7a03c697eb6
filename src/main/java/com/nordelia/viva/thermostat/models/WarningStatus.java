/*
 * Warning states, including two values that mean no warning: NONE and NONE_UPDATE_TEMP.
 */
package com.nordelia.viva.thermostat.models;

public enum WarningStatus {
    GATEWAY_DISCONNECTED,
    AC_DISCONNECTED,
    AC_AUTO_MODE,
    NO_SMART_CLIMATE_DEVICE,
    NO_THERMO_SENSORS,
    WAITING_FOR_DATA,
    NONE,
    NONE_UPDATE_TEMP
}
