/*
 * Holds a command as a key and a target string, with AdditionalProperties that may be null.
 */
package com.nordelia.viva.rulesEngine.model

data class SimplifiedCommand(
    val key: String,
    val target: String,
    val additionalProperties: AdditionalProperties?
)
