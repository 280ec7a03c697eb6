/*
 * Command carrying one integer position under the key position. Its type defaults to SetPosition,
 * and parceling writes only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SetPosition : Command() {
    /**
     * Starts at 0. Parsed JSON replaces it only when the position key is present.
     */
    @SerializedName("position") var position: Int = 0
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SetPosition> {
        override fun createFromParcel(parcel: Parcel): SetPosition {
            parcel.readInt()
            return SetPosition()
        }

        override fun newArray(size: Int): Array<SetPosition?> {
            return arrayOfNulls(size)
        }
    }
}
