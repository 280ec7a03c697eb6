/*
 * Request body holding an email and a partner string, both required.
 */
package com.nordelia.viva.auth.network.requests

class ForgotPasswordBody(val email: String, val partner: String)
