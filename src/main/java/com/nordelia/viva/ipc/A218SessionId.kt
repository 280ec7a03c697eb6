/*
 * Serializable session id stamped with its creation time, which defaults to now.
 */
package com.nordelia.viva.ipc

import java.io.Serializable
import java.util.Date

class A218SessionId(
    val sessionId: String,
    val timestamp: Date = Date()
): Serializable
