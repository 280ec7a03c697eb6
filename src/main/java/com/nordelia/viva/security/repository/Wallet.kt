/*
 * Holds a wallet's identifiers, balance, charges and activations.
 */
package com.nordelia.viva.security.repository

class Wallet(
    val uid: String,
    val extUid: String,
    val productCode: String,
    val creationTime: String,
    val currentProposalCode: String,
    val currentPolicyCode: String,
    val balance: String,
    val balanceHours: Int,
    val balanceMinutes: Int,
    val charges: Array<Charge>,
    val currentActivation: Activation?,
    val activations: Array<Activation>?
) {

    /**
     * Prints only the identifiers, balance, proposal code and current activation. A missing
     * activation shows as null, and charges, activations, policy code and hour/minute balance are
     * left out.
     */
    override fun toString(): String {
        return """wallet: {
	uid: $uid
	extUid: $extUid
	productCode: $productCode
	creationTime: $creationTime
	balance: $balance
	currentProposalCode: $currentProposalCode
	currentActivation: $currentActivation
}"""
    }
}
