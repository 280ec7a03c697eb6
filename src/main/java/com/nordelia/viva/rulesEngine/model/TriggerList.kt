/*
 * Wraps a read-only list of Trigger entries in one triggers property.
 */
package com.nordelia.viva.rulesEngine.model

data class TriggerList(val triggers: List<Trigger>)
