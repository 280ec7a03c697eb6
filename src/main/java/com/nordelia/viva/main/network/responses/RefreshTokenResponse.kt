/*
 * Data class that pairs a client id and token with a FullUser; every field is mutable and
 * non-null.
 */
package com.nordelia.viva.main.network.responses

import com.nordelia.viva.models.user.FullUser

data class RefreshTokenResponse(
    var clientId: String,
    var token: String,
    var user: FullUser
)
