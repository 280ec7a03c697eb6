/*
 * Holds a fixed type plus mutable, nullable homeState and DailyLocalInterval payloads.
 */
package com.nordelia.viva.rulesEngine.model

data class Condition(
    val type: String,
    var homeState: String?,
    var dailyLocalInterval: DailyLocalInterval?,
)
