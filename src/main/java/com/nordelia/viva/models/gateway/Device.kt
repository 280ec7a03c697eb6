/*
 * Describes a gateway device and flattens it to a Parcel field by field. writeToParcel emits the
 * three strings, the nested Product, the disconnected flag and three more strings. Each optional
 * part then gets an int marker, 1 followed by its value or 0 alone for null. The Parcel
 * constructor consumes exactly that sequence, so adding or reordering a field means changing both
 * sides together. The remaining members classify the device from its functionType string, its
 * Product queries and its options.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class Device(
  val id: String,
  val functionType: String,
  val label: String,
  val product: Product,
  var disconnected: Boolean,
  val nodeAddress: String = "",
  val icon: String?,
  val address: String?,
  val room: Room?,
  val options: DeviceOptions?,
  var isCheckedForSelection: Boolean?,
  var isEnabledForSelection: Boolean?,
  val climateDeviceInfo: ClimateDeviceInfo? = null,
) : Parcelable {
  /**
   * Gives information about what climate modes this climate device supports.
   */
  data class ClimateDeviceInfo(
    val supportedClimateModes: Array<String> = arrayOf(),
  ) : Parcelable {
    /**
     * The array written by writeStringArray, including an empty one, is read back here and must
     * not be null.
     */
    constructor(parcel: Parcel) : this(
      parcel.createStringArray()!!,
    )

    override fun writeToParcel(
      parcel: Parcel,
      flags: Int,
    ) {
      parcel.writeStringArray(supportedClimateModes)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ClimateDeviceInfo> {
      override fun createFromParcel(parcel: Parcel): ClimateDeviceInfo = ClimateDeviceInfo(parcel)

      override fun newArray(size: Int): Array<ClimateDeviceInfo?> = arrayOfNulls(size)
    }
  }

  /**
   * Nullable Booleans take two ints, a presence marker and then 1 or 0, so false is written as 1,
   * 0 and null as a single 0.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    Product.CREATOR.createFromParcel(parcel),
    parcel.readInt() != 0,
    parcel.readString()!!,
    parcel.readString(),
    parcel.readString(),
    if (parcel.readInt() != 0) Room.CREATOR.createFromParcel(parcel) else null,
    if (parcel.readInt() != 0) DeviceOptions(parcel) else null,
    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
    if (parcel.readInt() != 0) ClimateDeviceInfo(parcel) else null,
  )

  override fun writeToParcel(
    parcel: Parcel,
    flags: Int,
  ) {
    parcel.writeString(id)
    parcel.writeString(functionType)
    parcel.writeString(label)
    product.writeToParcel(parcel, flags)
    // disconnected cannot be null, so it gets no presence marker, only 1 or 0.
    parcel.writeInt(if (disconnected) 1 else 0)
    // nodeAddress is written unconditionally and read back with a non-null assertion, so it relies
    // on the empty-string default rather than on null.
    parcel.writeString(nodeAddress)
    parcel.writeString(icon)
    parcel.writeString(address)
    if (room == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      room.writeToParcel(parcel, flags)
    }

    if (options == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      options.writeToParcel(parcel, flags)
    }

    if (isCheckedForSelection == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeInt(if (isCheckedForSelection == true) 1 else 0)
    }

    if (isEnabledForSelection == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeInt(if (isEnabledForSelection == true) 1 else 0)
    }

    if (climateDeviceInfo == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      climateDeviceInfo.writeToParcel(parcel, flags)
    }
  }

  override fun describeContents(): Int = 0

  fun hasOnOffFunction() = functionType == "ON_OFF"

  /**
   * Unlike hasOnOffFunction, this also accepts devices whose product reports on/off even when the
   * function type differs.
   */
  fun hasOnOffOption() = functionType == "ON_OFF" || product.isOnOff()

  val isPulseFunctionType get() = functionType == "PULSE"

  fun isLight() = product.isLight()

  val isLock get() = product.isLock()

  val isAutoLock get() = product.isAutoLock()

  fun hasSmartLightFunction() = functionType == "SMART_LIGHT"

  /**
   * Every SMART_LIGHT device counts; otherwise only an ON_OFF device whose product reports being a
   * light.
   */
  val isSmartOrManualLight get() = if (hasSmartLightFunction()) true else (hasOnOffFunction() && isLight())

  val isSafetyPlug get() = functionType == "SAFETY_PLUG"

  val isRollerShutter get() = product.control == "POSITION"

  val isVenetianMode: Boolean get() {
    val venetianMode =
      if (isRollerShutter) {
        options?.SHUTTER_VENETIAN_MODE
      } else {
        null
      }

    // Only a POSITION-controlled device whose options hold exactly "1" is venetian; missing
    // options, a null setting or any other value gives false.
    return venetianMode != null && venetianMode == "1"
  }

  val acAddress: String?
    get() =
      if (isLgAc()) {
        // For example, an LG_AC device with address "gwless:abc" yields "abc"; any other product
        // yields null.
        address?.replace("gwless:", "")
      } else {
        null
      }

  fun isLgAc() = product.key == "LG_AC"

  // Climate devices have supported modes defined in climateDeviceInfo
  fun isClimateDevice(): Boolean {
    val info = climateDeviceInfo
    return info != null && info.supportedClimateModes.isNotEmpty()
  }

  companion object {
    @JvmField
    val CREATOR =
      object : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device = Device(parcel)

        override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
      }
  }
}
