/*
 * Groups a room label with its devices and flattens them into a parcel as the label, the device
 * count, then each device in turn.
 */
package com.nordelia.viva.devices.models

import android.os.Parcel
import android.os.Parcelable

import com.nordelia.viva.models.gateway.Device

class RoomDevices(
    val roomLabel: String,
    val devices: ArrayList<Device>
) : Parcelable {
    /**
     * Must mirror writeToParcel: for two devices it reads the label, the count 2, then two devices
     * through Device.CREATOR. An empty list writes 0 and reads none.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        ArrayList<Device>().apply {
            val count = parcel.readInt()
            for (i in 0 until count) {
                add(Device.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roomLabel)
        parcel.writeInt(devices.size)
        devices.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RoomDevices> {
        override fun createFromParcel(parcel: Parcel): RoomDevices {
            return RoomDevices(parcel)
        }

        override fun newArray(size: Int): Array<RoomDevices?> {
            return arrayOfNulls(size)
        }
    }
}
