/*
 * Maps each control key to a command string, plus two optional alternative commands that default
 * to empty.
 */
package com.nordelia.viva.thermostat.models

enum class KeyPressed(val command: String, val altCommand0: String = "", val altCommand1: String = "") {
   POWER("airConOperationMode"), TEMPERATURE("targetTemperature", "heatTargetTemperature", "coolTargetTemperature"), MODE("currentJobMode"), FAN_SPEED("windStrength"), SWING("")
}
