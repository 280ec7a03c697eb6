/*
 * Event reporting the outcome of a command: a status string, expired and multicast flags, and the
 * command itself under the "command" key.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CommandResult() : Event() {
    @SerializedName("status")
    var status: String = ""
    @SerializedName("expired")
    var expired = false
    @SerializedName("multicast")
    var multicast = false
    /**
     * Declared with the MqttMessage base type and marked lateinit, so reading command on an
     * instance built by the creator throws until it is assigned.
     */
    @SerializedName("command")
    lateinit var command: MqttMessage

    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommandResult> {
            override fun createFromParcel(parcel: Parcel): CommandResult {
                parcel.readInt()
                return CommandResult()
            }
            override fun newArray(size: Int) = arrayOfNulls<CommandResult?>(size)
        }
    }
}
