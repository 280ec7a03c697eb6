/*
 * Response data class with one nullable password field, compared by value.
 */
package com.nordelia.viva.auth.network.responses

data class ReAuthResponse(
    val password: String?
)
