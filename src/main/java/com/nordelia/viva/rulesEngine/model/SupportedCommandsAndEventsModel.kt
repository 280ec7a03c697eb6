/*
 * Describes one product by id and label, with non-null lists of event and command names.
 */
package com.nordelia.viva.rulesEngine.model

import com.nordelia.viva.models.gateway.Room

data class SupportedCommandsAndEventsModel(
    val id: String,
    val label: String,
    val buttons: List<String>?,
    val icon:String?,
    val events: List<String>,
    val commands: List<String>,
    val room: Room?
)
