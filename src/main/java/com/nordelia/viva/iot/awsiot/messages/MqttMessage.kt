/*
 * Base message that Gson maps to and from JSON through the @SerializedName keys, giving every
 * subclass these six header fields. The type field defaults to the runtime class's simple name,
 * and the converter resolves that name back to a class. Parceling carries no field values:
 * writeToParcel writes only the int 1, and CREATOR reads one int and returns a fresh default
 * instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.UUID

@Keep
open class MqttMessage : Parcelable {
    // Defaults to the runtime class name, which is also the message type on the wire
    @SerializedName("type") var type: String = this.javaClass.simpleName
    @SerializedName("target") var target: String = "gateway"
    @SerializedName("origin") var origin: String = ""
    /**
     * Stamped in epoch milliseconds when the object is built. Parsing replaces it only when the
     * JSON has a time key.
     */
    @SerializedName("time") var time: Long = System.currentTimeMillis()
    @SerializedName("source") var source: String = "server"
    @SerializedName("reference") var reference: String = ""

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each call stores a new random UUID string, replacing any earlier reference.
     */
    fun setRandomReference() {
        this.reference = UUID.randomUUID().toString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    override fun toString(): String {
        return "Type: $type, Target: $target, Origin: $origin, Time: $time, Source: $source, Reference: $reference"
    }

    companion object CREATOR : Parcelable.Creator<MqttMessage> {
        override fun createFromParcel(parcel: Parcel): MqttMessage {
            parcel.readInt()
            return MqttMessage()
        }

        override fun newArray(size: Int): Array<MqttMessage?> {
            return arrayOfNulls(size)
        }
    }
}
