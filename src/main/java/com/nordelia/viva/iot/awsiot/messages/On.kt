/*
 * Command with no payload of its own. Its type defaults to On, the class name the converter
 * resolves, and parceling writes only the int 1, which is read back as a default On.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class On : Command() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<On> {
        override fun createFromParcel(parcel: Parcel): On {
            parcel.readInt()
            return On()
        }

        override fun newArray(size: Int): Array<On?> {
            return arrayOfNulls(size)
        }
    }
}
