/*
 * Holds one trigger entry's type and title; only the description can be reassigned.
 */
package app.rules.trigger

import com.nordelia.viva.rulesEngine.model.TriggerType

data class TriggerModel(val type: TriggerType, val title: String, var description: String)
