/*
 * Joins a days string with from and to times of this package's LocalTime.
 */
package com.nordelia.viva.rulesEngine.model

data class DailyLocalInterval(
    val days: String,
    val from: LocalTime,
    val to: LocalTime,
)
