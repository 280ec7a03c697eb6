/*
 * Holds an ephemeral key as one nullable raw string, unparsed here.
 */
package com.nordelia.viva.payment.network.responses

data class EphemeralKeysResponse(val rawKey: String?)
