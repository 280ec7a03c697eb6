/*
 * Holds energy readings at hourly, daily and monthly granularity, plus a delayed flag.
 */
package com.nordelia.viva.energy.network.responses

data class EnergyDataAggregatedResponse(
    val hourly: List<EnergyDataGeneral>?,
    val daily: List<EnergyDataGeneral>?,
    val monthly: List<EnergyDataGeneral>?,
    val delayed: Boolean
)
