/*
 * Carries one nullable button string, used as Event's optional additionalProperties.
 */
package com.nordelia.viva.rulesEngine.model

data class AdditionalButtonProperties(
    val button: String?,
)
