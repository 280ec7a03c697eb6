package graphics

import android.graphics.Paint

typealias Canvas = android.graphics.Canvas

object Color {
    /** The colour of layout-bounds outlines. */
    const val highlight: Int = 0xFFFF00FF.toInt()
}

object PaintStyle {
    val stroke: Paint.Style = Paint.Style.STROKE
    val fill: Paint.Style = Paint.Style.FILL
}

fun createPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG)
