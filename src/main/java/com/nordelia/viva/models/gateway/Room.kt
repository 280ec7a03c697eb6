/*
 * Holds a room's label and key and moves them through an Android Parcel as two strings, label
 * first.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class Room(val label: String,
                val key: String) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Room> {
        override fun createFromParcel(parcel: Parcel): Room {
            // Reads in the same order as writeToParcel; a null string from the parcel makes the !!
            // throw.
            return Room(parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Room?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(key)
    }
}
