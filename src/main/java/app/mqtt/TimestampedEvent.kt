/*
 * Wraps an Event with its topic and local receipt time in milliseconds.
 */
package app.mqtt

import com.nordelia.viva.iot.awsiot.messages.Event

class TimestampedEvent(val event: Event, private val topic: String) {
    private val timestamp = System.currentTimeMillis()
}
