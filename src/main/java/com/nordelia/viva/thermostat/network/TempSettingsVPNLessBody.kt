/*
 * Request body carrying a thermostat temperature setting and device identifiers; power, mode, fan
 * and swing may be null.
 */
package com.nordelia.viva.thermostat.network

data class TempSettingsVPNLessBody(
    val action: String,
    val temp: String,
    val deviceId: String,
    val lastSetTimestamp: String,
    val power: String?,
    val mode: String?,
    val fan: String?,
    val swing: String?,
    val keyPressed: String,
    val customerId: String,
    val gatewayId: String
)
