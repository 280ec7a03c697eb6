/*
 * Keeps customer, gateway and rule ids fixed, while name, active, triggers, actions and
 * warningMessage are reassignable and actions also editable in place.
 */
package com.nordelia.viva.rulesEngine.model

data class RulesEngineDataModel(
    val customerId: String,
    val gatewayId: String,
    val id: String,
    var name: String,
    var active: Boolean,
    var triggers: List<Trigger>,
    var actions: MutableList<Action>,
    var warningMessage: String?,
)
