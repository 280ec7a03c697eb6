/*
 * Wraps the supported product entries in a products list that can be reassigned after
 * construction.
 */
package com.nordelia.viva.rulesEngine.model

data class SupportedCommandsAndEventsList(
    var products: List<SupportedCommandsAndEventsModel>
)
