package app.barcode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A scanned code, as the scanner hands it back under the "Barcode" extra. */
@Parcelize
data class BarcodeResult(val value: String) : Parcelable
