package com.nordelia.viva.auth.network.errors

/** Why a sign-in form was refused. */
enum class LoginError {
    UNFILLED_FIELD,
    WRONG_EMAIL_SYNTAX,
    INVALID_CREDENTIALS
}
