/*
 * Holds one charge: current and original amounts as integers, creation and expiration times as
 * longs, plus its parameters.
 */
package com.nordelia.viva.security.repository

class Charge(val proposalCode: String,
             val uid: String,
             val amount: Int,
             val originalAmount: Int,
             val creationTime: Long,
             val expirationTime: Long,
             val policyCode: String,
             val parameters: ChargeParameters
)
