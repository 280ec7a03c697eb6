/*
 * Command with no payload of its own. Its type defaults to QueryOn, the class name the converter
 * looks up, and parceling writes only the int 1, which is read back as a default QueryOn.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class QueryOn : Command() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<QueryOn> {
        override fun createFromParcel(parcel: Parcel): QueryOn {
            parcel.readInt()
            return QueryOn()
        }

        override fun newArray(size: Int): Array<QueryOn?> {
            return arrayOfNulls(size)
        }
    }
}
