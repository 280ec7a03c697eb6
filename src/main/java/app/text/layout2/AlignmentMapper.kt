package app.text.layout2

import android.text.Layout

object AlignmentMapper {
    /** 0 normal, 1 opposite, 2 centre; any other index is normal. */
    fun toAlignment(alignmentIndex: Int): Layout.Alignment = when (alignmentIndex) {
        1 -> Layout.Alignment.ALIGN_OPPOSITE
        2 -> Layout.Alignment.ALIGN_CENTER
        else -> Layout.Alignment.ALIGN_NORMAL
    }
}
