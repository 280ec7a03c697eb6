/*
 * Holds the optional shutter setting that Device.isVenetianMode compares against "1", parcelled as
 * a single nullable string.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class DeviceOptions(
  val SHUTTER_VENETIAN_MODE: String?,
) : Parcelable {
  /**
   * readString gives back null when null was written, so an absent setting survives the round
   * trip.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString(),
  )

  override fun writeToParcel(
    parcel: Parcel,
    flags: Int,
  ) {
    parcel.writeString(SHUTTER_VENETIAN_MODE)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<DeviceOptions> {
    override fun createFromParcel(parcel: Parcel): DeviceOptions = DeviceOptions(parcel)

    override fun newArray(size: Int): Array<DeviceOptions?> = arrayOfNulls(size)
  }
}
