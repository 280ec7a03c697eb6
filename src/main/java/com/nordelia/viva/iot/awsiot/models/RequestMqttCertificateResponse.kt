/*
 * Holds the certificate, private key and gateway serial from a certificate request; any of them
 * may be null.
 */
package com.nordelia.viva.iot.awsiot.models

data class RequestMqttCertificateResponse(
    val certificate: String?,
    val privateKey: String?,
    val gatewaySerial: String?
)
