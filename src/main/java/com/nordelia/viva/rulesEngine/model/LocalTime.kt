/*
 * Holds an hour and minute pair; DailyLocalInterval uses it for from and to.
 */
package com.nordelia.viva.rulesEngine.model

data class LocalTime(
    val hour: Int,
    val minute: Int,
)
