/*
 * Describes a trigger by a fixed type, with a reassignable event, mutable conditions and daily
 * local time.
 */
package com.nordelia.viva.rulesEngine.model

data class Trigger(
    val type: String,
    var event: Event?,
    var conditions: MutableList<Condition>,
    var dailyLocalTime: DailyLocalTime?
)
