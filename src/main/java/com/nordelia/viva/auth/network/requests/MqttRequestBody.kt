/*
 * Request body of two strings, partner and force; force is text, not a Boolean.
 */
package com.nordelia.viva.auth.network.requests

class MqttRequestBody(val partner: String, val force: String)
