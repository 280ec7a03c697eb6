/*
 * Request body with partner and code; password and confirm default to null.
 */
package com.nordelia.viva.auth.network.requests

class AuthenticateBody(val partner: String, val code: String, val password: String? = null, val confirm: String? = null)
