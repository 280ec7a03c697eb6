/*
 * Holds the three error strings of a thermostat zone-settings response. The constructor sets them
 * once, and each getter returns exactly the value it was given, including null.
 */
package com.nordelia.viva.thermostat.network;

public final class SetThermostatZoneSettingsResponse {
    private final String errorType;

    private final String errorMessage;

    private final String errorCode;

    public SetThermostatZoneSettingsResponse(String errorType, String errorMessage, String errorCode) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getErrorType() {
        return this.errorType;
    }
}
