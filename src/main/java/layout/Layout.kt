package layout

import ui.Modifier

/** A line that a layout reports, such as a text baseline, by its distance from the layout's edge. */
open class AlignmentLine

class HorizontalAlignmentLine : AlignmentLine()

class VerticalAlignmentLine : AlignmentLine()

data class IntOffset(val x: Int, val y: Int)

data class IntSize(val width: Int, val height: Int)

/** Constraints packed in a long: the maximum width in the high 32 bits, the maximum height in the low. */
object Constraints {
    fun of(maxWidth: Int, maxHeight: Int): Long = maxWidth.toLong() shl 32 or (maxHeight.toLong() and 0xFFFFFFFFL)
    fun maxWidth(constraints: Long): Int = (constraints shr 32).toInt()
    fun maxHeight(constraints: Long): Int = constraints.toInt()
}

/** A measured layout: its size, the alignment lines it reports and where its content goes. */
class MeasureResult(
    val width: Int,
    val height: Int,
    val alignmentLines: Map<AlignmentLine, Int?> = emptyMap(),
    val contentOffset: IntOffset = IntOffset(0, 0),
)

/** Something measured to a size and then placed. */
abstract class Placeable {
    var measuredSize: IntSize = IntSize(0, 0)
        protected set
}

interface Measurable {
    fun measure(constraints: Long): Placeable
    fun minIntrinsicWidth(height: Int): Int
    fun maxIntrinsicWidth(height: Int): Int
    fun minIntrinsicHeight(width: Int): Int
    fun maxIntrinsicHeight(width: Int): Int
}

/** The density that measuring runs at. */
class MeasureScope(val density: Float)

interface LayoutModifier : Modifier.Element {
    fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long): MeasureResult
    fun minIntrinsicWidth(scope: MeasureScope, measurable: Measurable, height: Int): Int = measurable.minIntrinsicWidth(height)
    fun maxIntrinsicWidth(scope: MeasureScope, measurable: Measurable, height: Int): Int = measurable.maxIntrinsicWidth(height)
    fun minIntrinsicHeight(scope: MeasureScope, measurable: Measurable, width: Int): Int = measurable.minIntrinsicHeight(width)
    fun maxIntrinsicHeight(scope: MeasureScope, measurable: Measurable, width: Int): Int = measurable.maxIntrinsicHeight(width)
}

interface ParentDataModifier : Modifier.Element {
    fun modifyParentData(density: Float, parentData: Any?): Any?
}

/** A modifier whose coordinator collects the alignment lines provided along its chain. */
interface ProvidedValuesModifier : Modifier.Element
