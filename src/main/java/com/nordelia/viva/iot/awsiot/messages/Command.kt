/*
 * Open base for the command message types. Each subclass declares its own CREATOR so that Android
 * rebuilds the right type.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

open class Command : MqttMessage() {

    /**
     * Writes a marker int of 1, which each creator reads back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Command> {
            override fun createFromParcel(parcel: Parcel): Command {
                parcel.readInt()
                return Command()
            }
            override fun newArray(size: Int) = arrayOfNulls<Command?>(size)
        }
    }
}
