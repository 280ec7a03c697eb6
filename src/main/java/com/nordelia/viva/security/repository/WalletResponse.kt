/*
 * Pairs a wrapped wallet with a token and its expiry.
 */
package com.nordelia.viva.security.repository

class WalletResponse(
    val wallet: WalletWrapper,
    val token: String,
    val expires: Long
) {
    /**
     * Returns the same object as wallet; innerWallet reaches one level deeper.
     */
    val wrapper: WalletWrapper
        get() = wallet

    val innerWallet: Wallet
        get() = wallet.wallet
}
