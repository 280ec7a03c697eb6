/*
 * Security log event that offers a claim button only when an activation uid is present. The label
 * reads update or report according to isClaimed, and pressing the button opens that claim in the
 * main activity.
 */
package com.nordelia.viva.events

import android.content.Context
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import java.util.Date

/*
 * Event representing a security log
 */
open class Security(
        sourceId: String,
        date: Date,
        title: String,
        subtitle: String?,
        drawable: Int,
        val activationUid: String?,
        val isClaimed: Boolean,
        val isNeosurance: Boolean = false,
)
    : Event(sourceId, date, title, subtitle, drawable) {

    override val action: Action? get() {
        return if (activationUid != null) object : Action(
                if (isClaimed) R.string.einsurance_update_claim else R.string.einsurance_report_claim,
                ButtonStyle.CLAIM) {
            override fun performAction(context: Context, listener: ActionListener?) {
                MainActivity.getInstance().openClaim(activationUid, null)
                // Success is reported as soon as openClaim returns, without waiting for any
                // outcome of the claim screen.
                listener?.onSuccess(context)
            }
        } else {
            null
        }
    }
}
