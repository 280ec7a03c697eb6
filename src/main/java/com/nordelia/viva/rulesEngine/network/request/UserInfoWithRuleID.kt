/*
 * Request data that pairs a customer and a gateway with one rule ID.
 */
package com.nordelia.viva.rulesEngine.network.request

data class UserInfoWithRuleID(
    val customerId: String,
    val gatewayId: String,
    val ruleId: String,
)
