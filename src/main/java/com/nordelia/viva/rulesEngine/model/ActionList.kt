package com.nordelia.viva.rulesEngine.model

/**
 * Wraps the actions of a rule being built; the actions step removes from the list in place.
 */
data class ActionList(
    val actions: MutableList<Action>,
)
