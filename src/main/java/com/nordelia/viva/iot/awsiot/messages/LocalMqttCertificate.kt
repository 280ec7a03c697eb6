/*
 * Event holding ip, certificate, ca and privateKey strings, each empty by default, with no parcel
 * code of its own beyond what Event supplies.
 */
package com.nordelia.viva.iot.awsiot.messages

import com.google.gson.annotations.SerializedName

class LocalMqttCertificate : Event() {
    @SerializedName("ip")
    var ip = ""
    @SerializedName("certificate")
    var certificate = ""
    @SerializedName("ca")
    var ca = ""
    @SerializedName("privateKey")
    var privateKey = ""
}
