/*
 * Event carrying one integer position under the JSON key position. Its type defaults to
 * PositionReport, and parceling keeps only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class PositionReport : Event() {
    /**
     * Stays 0 when the parsed JSON has no position key. It is not written to the parcel, so a
     * parceled copy also reads back 0.
     */
    @SerializedName("position") var position: Int = 0
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<PositionReport> {
        override fun createFromParcel(parcel: Parcel): PositionReport {
            parcel.readInt()
            return PositionReport()
        }

        override fun newArray(size: Int): Array<PositionReport?> {
            return arrayOfNulls(size)
        }
    }
}
