/*
 * Request data naming a customer, gateway and rule, plus the rule's active flag.
 */
package com.nordelia.viva.rulesEngine.network.request

data class ToogleRule(
    val customerId: String,
    val gatewayId: String,
    val ruleId: String,
    val active: Boolean,
)
