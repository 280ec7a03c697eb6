/*
 * Holds a charge's coupon, its homixUid and whether the charge is free.
 */
package com.nordelia.viva.security.repository

class ChargeParameters(
    val coupon: String,
    val homixUid: String,
    val free: Boolean
)
