/*
 * Request body naming the partner, with call defaulting to false.
 */
package com.nordelia.viva.auth.network.requests

class AuthenticateResendBody (val partner: String, val call: Boolean = false)
