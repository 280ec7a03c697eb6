/*
 * Two-valued thermostat status, ON or OFF.
 */
package com.nordelia.viva.thermostat.models;

public enum ThermoStatus {
    ON,
    OFF
}
