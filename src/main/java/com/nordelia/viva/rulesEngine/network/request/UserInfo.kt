/*
 * Request data that identifies a customer and a gateway by string IDs.
 */
package com.nordelia.viva.rulesEngine.network.request

data class UserInfo(
    val customerId: String,
    val gatewayId: String,
)
