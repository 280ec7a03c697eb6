/*
 * Holds one energy reading: a date string and its float value.
 */
package com.nordelia.viva.energy.network.responses

data class EnergyDataGeneral(val date: String, val value: Float)
