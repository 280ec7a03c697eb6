/*
 * Request body carrying the subscription string for adding a gateway.
 */
package com.nordelia.viva.calvaria.models

data class AddGatewayBody(
    val subscription: String
)
