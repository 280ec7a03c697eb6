/*
 * Maps each alarm mode to the command string it sends; only UNINIT reports itself invalid.
 */
package com.nordelia.viva.security

enum class AlarmMode(val command: String) {
    NO_ALARM("none"),
    ALARM_WITH_PARTIAL("partial"),
    ALARM("no-partial"),
    UNINIT("") {
        override fun isValid() = false
    };

    open fun isValid() = true
}
