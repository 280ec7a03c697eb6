/*
 * Command carrying a percent value and the allowUpdatingTable flag. Its type defaults to
 * SetColorTemperature, and parceling stores only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SetColorTemperature : Command() {
    @SerializedName("percent") var percent: Int = 0
    /**
     * Defaults to true, both for messages built in code and for parsed JSON without this key. A
     * parceled copy also comes back true.
     */
    @SerializedName("allowUpdatingTable") var allowUpdatingTable: Boolean = true
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SetColorTemperature> {
        override fun createFromParcel(parcel: Parcel): SetColorTemperature {
            parcel.readInt()
            return SetColorTemperature()
        }

        override fun newArray(size: Int): Array<SetColorTemperature?> {
            return arrayOfNulls(size)
        }
    }
}
