/*
 * Event with no fields beyond the inherited header. Its type defaults to OnReport, and parceling
 * stores only a marker int, so createFromParcel returns a default instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class OnReport : Event() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<OnReport> {
        override fun createFromParcel(parcel: Parcel): OnReport {
            parcel.readInt()
            return OnReport()
        }

        override fun newArray(size: Int): Array<OnReport?> {
            return arrayOfNulls(size)
        }
    }
}
