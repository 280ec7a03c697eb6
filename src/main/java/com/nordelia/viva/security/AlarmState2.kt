/*
 * Maps alarm mode strings to AlarmState2 values by exact match, so any other string, including a
 * differently cased "arm", gives UNINIT.
 */
package com.nordelia.viva.security

/**
 * Enum class for alarm state
 * */
enum class AlarmState2 {
    ARMED,
    PARTIALLY_ARMED,
    DISARMED,
    UNINIT;

    companion object {
        fun fromString(string: String): AlarmState2 {
            return when (string) {
                "arm" -> ARMED
                "partial_arm" -> PARTIALLY_ARMED
                "disarm" -> DISARMED
                else -> UNINIT
            }
        }
    }
}
