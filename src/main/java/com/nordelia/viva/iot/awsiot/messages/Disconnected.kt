/*
 * Field-less event distinguished only by its class and parceled as a single marker int. The
 * creator reads that int before returning a new instance, so the Parcel stays aligned.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class Disconnected() : Event() {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Disconnected> {
            override fun createFromParcel(parcel: Parcel): Disconnected {
                parcel.readInt()
                return Disconnected()
            }
            override fun newArray(size: Int) = arrayOfNulls<Disconnected?>(size)
        }
    }
}
