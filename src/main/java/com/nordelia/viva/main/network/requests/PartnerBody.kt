/*
 * Open request body whose partner defaults to "viva" and whose polling flag is null until set.
 */
package com.nordelia.viva.main.network.requests

open class PartnerBody(val partner: String = "viva", var polling: Boolean? = null)
