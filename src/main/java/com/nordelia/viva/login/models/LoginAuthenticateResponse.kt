/*
 * Data holder wrapping the full user returned for an authenticated login.
 */
package com.nordelia.viva.login.models

import com.nordelia.viva.models.user.FullUser

class LoginAuthenticateResponse(
    val user : FullUser
)
