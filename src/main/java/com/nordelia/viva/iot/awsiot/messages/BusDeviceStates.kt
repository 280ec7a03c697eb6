/*
 * Event whose "events" key Gson fills into a list of Any, so the shape of each entry follows the
 * JSON rather than a declared class. Parceling carries only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BusDeviceStates() : Event() {

    /**
     * Starts empty, so a new or unparceled instance has an empty list rather than null.
     */
    @SerializedName("events")
    var events: MutableList<Any> = mutableListOf()

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<BusDeviceStates> {
            override fun createFromParcel(parcel: Parcel): BusDeviceStates {
                parcel.readInt()
                return BusDeviceStates()
            }
            override fun newArray(size: Int) = arrayOfNulls<BusDeviceStates?>(size)
        }
    }
}
