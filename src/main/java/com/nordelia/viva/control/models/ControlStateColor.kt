/*
 * A named RGB color as three Int channels; it is parcelable, and @Keep stops shrinking from
 * removing it.
 */
package com.nordelia.viva.control.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ControlStateColor(
    val name: String,
    val red: Int,
    val green: Int,
    val blue: Int
): Parcelable
