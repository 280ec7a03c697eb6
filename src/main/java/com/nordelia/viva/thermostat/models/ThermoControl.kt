/*
 * Holds the displayed and control state of one climate zone: its readings and target, gateway and
 * role flags, the active climate, fan and swing modes, and string lists of the options the zone
 * supports. Instances are Serializable, so they can be passed around whole. Equality and hashing
 * are written by hand so that the array fields count by content rather than by reference. A
 * companion factory builds a placeholder for an air conditioner whose gateway cannot be reached,
 * and that placeholder compares and hashes like any other instance.
 */
package com.nordelia.viva.thermostat.models

import java.io.Serializable
import java.util.Date
import java.util.Objects

data class ThermoControl(
    var zoneId             : String,
    var labelZone          : String,
    var currentTemperature : Double,
    var effectiveTargetTemperature : Double,
    var displayMsg         : String,
    var isHolidayHome      : Boolean,
    var gatewayMode        : String,
    var isGatewayDisconnected  : Boolean,
    var hasHeatersOrCoolers    : Boolean,
    var heatersAreOn       : Boolean,
    var coolersAreOn       : Boolean,
    var hasThermoSensors   : Boolean,
    var isZoneOff          : Boolean,
    var isManualThermostat : Boolean,
    var nextTimeSlotMsg    : String,
    var lastSetTimestamp   : String,
    var isVisitorRole      : Boolean,

    var climateMode: ClimateMode? = ClimateMode.UNDEFINED,
    var fanMode: FanSpeed? = FanSpeed.UNDEFINED,
    var swingMode: ThermoStatus? = null,

    var supportedClimateModes: Array<String> = arrayOf<String>(),
    var supportedFanModes: Array<String> = arrayOf(),
    var supportedPowerModes: Array<String> = arrayOf(),
    var supportedSwingModes: Array<String> = arrayOf(),
    var supportedTemperatures: Array<String> = arrayOf()

): Serializable {

    override fun equals(other: Any?): Boolean {
        // The same-instance shortcut also makes an object equal to itself when currentTemperature
        // is NaN. The field check below uses IEEE comparison, where NaN never equals NaN, so a
        // copy holding NaN is not equal.
        if (this === other) return true
        // A null other has a null class, so this returns false. Because a data class is final,
        // only another ThermoControl gets past this check.
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail, because the class check above has already matched.
        other as ThermoControl

        if (zoneId             != other.zoneId             ) return false
        if (labelZone          != other.labelZone          ) return false
        if (currentTemperature != other.currentTemperature ) return false
        if (effectiveTargetTemperature != other.effectiveTargetTemperature ) return false
        if (displayMsg         != other.displayMsg         ) return false
        if (isHolidayHome      != other.isHolidayHome      ) return false
        if (gatewayMode        != other.gatewayMode        ) return false
        if (isGatewayDisconnected  != other.isGatewayDisconnected  ) return false
        if (hasHeatersOrCoolers    != other.hasHeatersOrCoolers    ) return false
        if (heatersAreOn       != other.heatersAreOn       ) return false
        if (coolersAreOn       != other.coolersAreOn       ) return false
        if (hasThermoSensors   != other.hasThermoSensors   ) return false
        if (isZoneOff          != other.isZoneOff          ) return false
        if (isManualThermostat != other.isManualThermostat ) return false
        if (nextTimeSlotMsg    != other.nextTimeSlotMsg    ) return false
        if (lastSetTimestamp   != other.lastSetTimestamp   ) return false
        if (isVisitorRole      != other.isVisitorRole      ) return false
        // Modes are compared by value and the arrays by content.
        if (climateMode        != other.climateMode        ) return false
        if (fanMode            != other.fanMode            ) return false
        if (swingMode          != other.swingMode          ) return false
        // Elements are compared position by position, so ["heat", "cool"] and ["cool", "heat"]
        // count as unequal.
        if (!(supportedClimateModes contentEquals other.supportedClimateModes)) return false
        if (!(supportedTemperatures contentEquals other.supportedTemperatures)) return false
        if (!(supportedFanModes contentEquals other.supportedFanModes)) return false
        if (!(supportedPowerModes contentEquals other.supportedPowerModes)) return false
        if (!(supportedSwingModes contentEquals other.supportedSwingModes)) return false

        return true
    }

    /**
     * This hashes only part of what equals checks. The three modes and supportedTemperatures are
     * left out. Equal objects still get the same hash, but zones that differ only in those fields
     * share a hash. Arrays go in through contentHashCode, so arrays with equal contents give equal
     * hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            zoneId,
            labelZone,
            currentTemperature,
            effectiveTargetTemperature,
            displayMsg,
            isHolidayHome,
            gatewayMode,
            isGatewayDisconnected,
            hasHeatersOrCoolers,
            heatersAreOn,
            coolersAreOn,
            hasThermoSensors,
            isZoneOff,
            isManualThermostat,
            nextTimeSlotMsg,
            lastSetTimestamp,
            isVisitorRole,
            supportedClimateModes.contentHashCode(),
            supportedFanModes.contentHashCode(),
            supportedPowerModes.contentHashCode(),
            supportedSwingModes.contentHashCode()
        )
    }

    // A remote-controlled gateway marks an LG air conditioner
    val isLgAc get() = gatewayMode == "remoteControl"

    /**
     * Each call stamps lastSetTimestamp with the current epoch milliseconds as a string. Two
     * placeholders for the same id made at least a millisecond apart are therefore not equal. The
     * supported-option arrays stay empty, and swingMode is OFF rather than the constructor's null
     * default.
     */
    companion object {
        /**
         * Placeholder for an air conditioner whose gateway is unreachable. gatewayMode
         * "remoteControl" makes isLgAc true, and the temperatures are set to 0.0.
         */
        fun disconnectedAcInstance(id: String, label: String = "Air Conditioner") =
            ThermoControl(
                zoneId = id,
                labelZone = label,
                currentTemperature = 0.0,
                effectiveTargetTemperature = 0.0,
                displayMsg = "",
                isHolidayHome = false,
                gatewayMode = "remoteControl",
                isGatewayDisconnected = true,
                hasHeatersOrCoolers = true,
                heatersAreOn = false,
                coolersAreOn = false,
                hasThermoSensors = false,
                isZoneOff = false,
                isManualThermostat = false,
                nextTimeSlotMsg = "",
                lastSetTimestamp = Date().time.toString(),
                isVisitorRole = false,
                climateMode = ClimateMode.UNDEFINED,
                fanMode = FanSpeed.UNDEFINED,
                swingMode = ThermoStatus.OFF,
            )

    }
}
