/*
 * Stores a days string with hour and minute held inline, not via LocalTime.
 */
package com.nordelia.viva.rulesEngine.model

data class DailyLocalTime(
    val days: String,
    val hour: Int,
    val minute: Int,
)
