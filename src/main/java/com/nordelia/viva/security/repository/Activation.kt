/*
 * Holds one activation record, with its amount and times kept as strings and optional parameters.
 */
package com.nordelia.viva.security.repository

class Activation(
    val uid: String,
    val amount: String,
    val activationTime: String,
    val deactivationTime: String,
    val deactivatedOnExaustion: Boolean,
    val parameters: Parameters?
)
