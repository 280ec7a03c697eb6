/*
 * Open base for the event message types. It writes a marker int of 1, and its CREATOR reads that
 * int and returns a plain Event.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

open class Event : MqttMessage() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Event> {
            override fun createFromParcel(parcel: Parcel): Event {
                parcel.readInt()
                return Event()
            }
            override fun newArray(size: Int) = arrayOfNulls<Event?>(size)
        }
    }
}
