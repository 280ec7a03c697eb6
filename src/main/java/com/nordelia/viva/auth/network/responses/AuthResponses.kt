package com.nordelia.viva.auth.network.responses

/** The answer to auth/v1/Forgot: whether the temporary password went by e-mail (else by SMS). */
data class ForgotPasswordResponse(val email: Boolean = false)

/** The answer to auth/v1/Resend: whether the new code went by e-mail (else by SMS or a call). */
data class ResendResponse(val email: Boolean = false)
