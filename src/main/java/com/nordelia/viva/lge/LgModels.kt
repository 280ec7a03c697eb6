package com.nordelia.viva.lge

import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.ThermoControl
import com.nordelia.viva.thermostat.models.ThermoStatus

/** What the backend needs to reach the LG cloud for this account. */
data class GetParamsResponse(val accessToken: String, val backendUrl: String)

data class LgAuthenticateBody(val code: String, val userNo: String, val backendUrl: String, val country: String)

data class AuthenticateResponse(val authenticated: Boolean)

data class LoggedInResponse(val loggedIn: Boolean)

data class GetDeviceIdsResponse(val deviceIds: List<String>)

data class GetDeviceProfileBody(val deviceId: String)

/** A command to one LG appliance, such as POWER with POWER_OFF. */
data class SendCommandBody(val deviceId: String, val command: String, val value: String)

/** An LG air conditioner as the LG cloud reports it. */
data class DeviceProfile(
    val alias: String = "",
    val currentTemperature: Double = 0.0,
    val targetTemperature: Double = 0.0,
    val power: Boolean = false,
    val mode: String? = null,
    val fanSpeed: String? = null,
    val swing: Boolean? = null,
    val supportedModes: Array<String> = arrayOf(),
    val supportedFanSpeeds: Array<String> = arrayOf(),
    val supportedTemperatures: Array<String> = arrayOf(),
) {
    /** The appliance as one zone of the climate screen. */
    fun intoThermoControl(deviceId: String, label: String? = null, lgTimestamp: String? = null): ThermoControl {
        val climateMode = ClimateMode.values().firstOrNull { it.name == mode } ?: ClimateMode.UNDEFINED
        return ThermoControl(
            zoneId = deviceId,
            labelZone = label ?: alias,
            currentTemperature = currentTemperature,
            effectiveTargetTemperature = targetTemperature,
            displayMsg = "",
            isHolidayHome = false,
            // the mode that marks a zone as an LG air conditioner (ThermoControl.isLgAc)
            gatewayMode = "remoteControl",
            isGatewayDisconnected = false,
            hasHeatersOrCoolers = true,
            heatersAreOn = power && climateMode == ClimateMode.HEAT,
            coolersAreOn = power && climateMode == ClimateMode.COOL,
            hasThermoSensors = true,
            isZoneOff = !power,
            isManualThermostat = false,
            nextTimeSlotMsg = "",
            lastSetTimestamp = lgTimestamp ?: "",
            isVisitorRole = false,
            climateMode = climateMode,
            fanMode = FanSpeed.values().firstOrNull { it.name == fanSpeed } ?: FanSpeed.UNDEFINED,
            swingMode = swing?.let { if (it) ThermoStatus.ON else ThermoStatus.OFF },
            supportedClimateModes = supportedModes,
            supportedFanModes = supportedFanSpeeds,
            supportedPowerModes = arrayOf("POWER_ON", "POWER_OFF"),
            supportedSwingModes = if (swing != null) arrayOf("ON", "OFF") else arrayOf(),
            supportedTemperatures = supportedTemperatures,
        )
    }
}
