/*
 * Groups eight nullable integer fields, so any subset may be left unset.
 */
package com.nordelia.viva.rulesEngine.model

data class AdditionalProperties(
    val red: Int?,
    val green: Int?,
    val blue: Int?,
    val percent: Int?,
    val level: Int?,
    val temp: Int?,
    val position: Int?,
    val duration: Int?,
)
