/*
 * Holds a batch of nested commands that Gson reads and writes under the "commands" key. Parceling
 * writes only one marker int, and reconstruction reads it back, so the list does not travel
 * through a Parcel.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BatchCommand() : Command() {
    @SerializedName("commands")
    var commands = mutableListOf<Command>()

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<BatchCommand> {
            override fun createFromParcel(parcel: Parcel): BatchCommand {
                parcel.readInt()
                return BatchCommand()
            }
            override fun newArray(size: Int) = arrayOfNulls<BatchCommand?>(size)
        }
    }
}
