/*
 * Holds a SimplifiedCommand with a mutable active flag, both compared by equals.
 */
package com.nordelia.viva.rulesEngine.model

data class Action(
    val command: SimplifiedCommand,
    var active: Boolean
)
