/*
 * Event with no fields beyond the inherited header. Its type defaults to OffReport, and parceling
 * keeps only a marker int, so createFromParcel returns a default instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class OffReport : Event() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<OffReport> {
        override fun createFromParcel(parcel: Parcel): OffReport {
            parcel.readInt()
            return OffReport()
        }

        override fun newArray(size: Int): Array<OffReport?> {
            return arrayOfNulls(size)
        }
    }
}
