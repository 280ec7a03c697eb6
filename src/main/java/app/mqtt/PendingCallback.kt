/*
 * Pairs a JavaScript callback name with the message whose target a report must match.
 */
package app.mqtt

import com.nordelia.viva.iot.awsiot.messages.MqttMessage

class PendingCallback(
    val callback: String,
    val message: MqttMessage
)
