/*
 * Request body with ihd, partner and email; password and customerId default to null.
 */
package com.nordelia.viva.auth.network.requests

class LoginBody(val ihd: Boolean, val partner: String, val email: String, val password: String? = null, val customerId: String? = null)
