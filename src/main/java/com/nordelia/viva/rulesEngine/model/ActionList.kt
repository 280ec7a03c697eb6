package com.nordelia.viva.rulesEngine.model

/**
 * Wraps the actions in a read-only List, which this type never changes.
 */
data class ActionList(
    val actions: List<Action>,
)
