/*
 * Adds request time, environment and status around a wallet.
 */
package com.nordelia.viva.security.repository

class WalletWrapper(
    val wallet: Wallet,
    val requestTime: Long,
    val env: String,
    val status: String
)
