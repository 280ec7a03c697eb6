package com.nordelia.viva.events

import com.nordelia.viva.main.network.requests.PartnerBody

/*
 * Request body for phone verification link API request
 */
class ResendVerifyPhoneLinkBody(val verify: Boolean = true) : PartnerBody()
