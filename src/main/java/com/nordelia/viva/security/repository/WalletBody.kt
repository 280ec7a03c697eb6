/*
 * Holds the email and serial sent as a wallet request.
 */
package com.nordelia.viva.security.repository

class WalletBody(
    val email: String,
    val serial: String
)
