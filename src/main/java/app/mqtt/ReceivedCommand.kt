/*
 * Holds a received CommandResult with its topic and creation time in milliseconds.
 */
package app.mqtt

import com.nordelia.viva.iot.awsiot.messages.CommandResult

class ReceivedCommand(val message: CommandResult, private val topic: String) {
    private val timestamp: Long = System.currentTimeMillis()
}
