/*
 * Request body requiring email and password, with customerId null by default.
 */
package com.nordelia.viva.auth.network.requests

class PowerAuthenticationBody (
    val email: String,
    val password: String,
    val customerId: String? = null
    )
