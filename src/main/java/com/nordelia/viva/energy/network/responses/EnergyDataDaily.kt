/*
 * Holds a list of daily readings plus nullable delayed and consent flags.
 */
package com.nordelia.viva.energy.network.responses

data class EnergyDataDaily(
    val days: List<EnergyDataGeneral>?,
    val delayed: Boolean?,
    val consent: Boolean?
)
