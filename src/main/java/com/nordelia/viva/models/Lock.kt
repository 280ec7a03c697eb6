/*
 * Mutable lock state as a plain class, so equality compares references; only isOpened may be null,
 * and it defaults to null.
 */
package com.nordelia.viva.models

class Lock(
    var lockId: String,
    var label: String,
    var disconnected: Boolean,
    var unlatch: Boolean,
    var locked: Boolean,
    var doorHasSensor: Boolean,
    var isOpened: Boolean? = null,
    var isDoorOpener:Boolean
)
