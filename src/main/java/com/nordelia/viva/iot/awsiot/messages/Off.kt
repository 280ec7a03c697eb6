/*
 * Command with no payload of its own. Its type defaults to Off, the class name the converter looks
 * up, and its parcel form is the single int 1, which is read back as a default Off.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class Off : Command() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<Off> {
        override fun createFromParcel(parcel: Parcel): Off {
            parcel.readInt()
            return Off()
        }

        override fun newArray(size: Int): Array<Off?> {
            return arrayOfNulls(size)
        }
    }
}
