/*
 * Response data that carries the ID of a single rule.
 */
package com.nordelia.viva.rulesEngine.network.response

data class RulesResponse(
    val ruleId: String,
)
