/*
 * Request body naming the gateway and the partner for an access request.
 */
package com.nordelia.viva.calvaria.models

data class RequestGatewayAccessBody(
    val gatewayId: String,
    val partner: String
)
