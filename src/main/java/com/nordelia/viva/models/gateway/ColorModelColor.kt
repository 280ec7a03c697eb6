/*
 * Wraps a single colour name as a Parcelable, which ColorModel writes and reads inline within its
 * own parcel.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class ColorModelColor(
  val name: String,
) : Parcelable {
  /**
   * The name is assumed non-null on read, so a null string at this position in the parcel throws
   * instead of building an entry.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
  )

  override fun writeToParcel(
    parcel: Parcel,
    flags: Int,
  ) {
    parcel.writeString(name)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ColorModelColor> {
    override fun createFromParcel(parcel: Parcel): ColorModelColor = ColorModelColor(parcel)

    override fun newArray(size: Int): Array<ColorModelColor?> = arrayOfNulls(size)
  }
}
