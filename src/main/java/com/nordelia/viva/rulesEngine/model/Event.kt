/*
 * Identifies an event by key and source, with optional button properties attached.
 */
package com.nordelia.viva.rulesEngine.model

data class Event(
    val key: String,
    val source: String,
    val additionalProperties: AdditionalButtonProperties?,
)
