package com.nordelia.viva.events

import com.nordelia.viva.R
import java.util.Date

/*
 * Event representing a security log
 */
class Intrusion(
        sourceId: String,
        date: Date,
        title: String,
        subtitle: String?,
        val alarmText: String?,
        val insuranceText: String?,
        activationUid: String?,
        isClaimed: Boolean)
    : Security(sourceId, date, title, subtitle, R.drawable.log_intrusion, activationUid, isClaimed)
