/*
 * Holds an error's message, type and integer code, compared by value.
 */
package com.nordelia.viva.network.models

data class ServerError(
    val errorMessage: String,
    val errorType: String,
    val errorCode: Int
)
