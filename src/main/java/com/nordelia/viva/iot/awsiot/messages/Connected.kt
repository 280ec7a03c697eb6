/*
 * Field-less event distinguished only by its class. Its Parcel form is one marker int, written and
 * read back, and the creator returns a new instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class Connected() : Event() {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) { out.writeInt(1) }
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Connected> {
            override fun createFromParcel(parcel: Parcel): Connected {
                parcel.readInt()
                return Connected()
            }
            override fun newArray(size:Int) = arrayOfNulls<Connected?>(size)
        }
    }
}
