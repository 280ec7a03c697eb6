/*
 * Response model: an installed flag and an id, defaulting to false and empty.
 */
package com.nordelia.viva.calvaria.models

class AddGatewayResponse {
    var installed: Boolean = false
    var id: String = ""
}
