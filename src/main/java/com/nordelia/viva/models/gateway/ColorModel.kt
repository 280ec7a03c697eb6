/*
 * Carries a list of colour entries across Android Parcels. writeToParcel writes the list size and
 * then each ColorModelColor in list order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class ColorModel(
  val colours: ArrayList<ColorModelColor>,
) : Parcelable {
  // Reads the count written by writeToParcel, then each colour in order
  constructor(parcel: Parcel) : this(
    parcel.readInt().let { size ->
      ArrayList<ColorModelColor>(size).apply {
        repeat(size) { add(ColorModelColor.CREATOR.createFromParcel(parcel)) }
      }
    },
  )

  override fun writeToParcel(
    parcel: Parcel,
    flags: Int,
  ) {
    // The count must come first because the reader sizes and fills the list from it; a count of
    // zero reads back as an empty list.
    parcel.writeInt(colours.size)
    colours.forEach {
      it.writeToParcel(parcel, flags)
    }
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ColorModel> {
    override fun createFromParcel(parcel: Parcel): ColorModel = ColorModel(parcel)

    override fun newArray(size: Int): Array<ColorModel?> = arrayOfNulls(size)
  }
}
