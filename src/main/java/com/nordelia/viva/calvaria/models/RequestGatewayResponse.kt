/*
 * Response model wrapping a single mutable token string from the server.
 */
package com.nordelia.viva.calvaria.models

data class RequestGatewayResponse(
    var token: String
)
