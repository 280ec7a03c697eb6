/*
 * Request body naming the gateway, the user and the partner for revoking access.
 */
package com.nordelia.viva.calvaria.models

data class RevokeGatewayAccessBody(
    val gatewayId: String,
    val userId: String,
    val partner: String
)
