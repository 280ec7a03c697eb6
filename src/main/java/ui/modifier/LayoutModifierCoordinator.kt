/*
 * Measures the wrapped wrapper through a layout modifier and draws it with an optional debug
 * border. measure always calls layoutModifier directly, while the intrinsic-size queries read the
 * modifier through a lazily created MutableState that onModifierChanged updates, so those reads
 * observe modifier changes. Alignment lines come from the last measure result first, and otherwise
 * from the wrapped wrapper, shifted by its position.
 */
package ui.modifier

import graphics.Canvas
import graphics.Color
import graphics.PaintStyle
import graphics.createPaint

import layout.AlignmentLine
import layout.HorizontalAlignmentLine
import layout.LayoutModifier
import layout.Placeable

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * [NodeCoordinator] that measures [wrapped] through a [LayoutModifier].
 */
internal class LayoutModifierCoordinator(
    wrapped: NodeWrapper,
    modifier: LayoutModifier
) : NodeCoordinator<LayoutModifier>(wrapped, modifier) {
    /**
     * Stays null until an intrinsic query runs, and onModifierChanged writes it only once it
     * exists.
     */
    private var measureState: MutableState<LayoutModifier>? = null

    // The modifier, read through a state that onModifierChanged keeps up to date
    private val measureScope: LayoutModifier
        get() {
            val state = measureState ?: mutableStateOf(layoutModifier)
            measureState = state
            return state.value
        }

    override fun measure(constraints: Long): Placeable {
        measurementConstraints = constraints
        measureResult = layoutModifier.measure(layoutScope, wrapped, constraints)
        layer?.resize(measuredSize)
        return this
    }

    override fun minIntrinsicWidth(height: Int) =
        measureScope.minIntrinsicWidth(layoutScope, wrapped, height)

    override fun maxIntrinsicWidth(height: Int) =
        measureScope.maxIntrinsicWidth(layoutScope, wrapped, height)

    override fun minIntrinsicHeight(width: Int) =
        measureScope.minIntrinsicHeight(layoutScope, wrapped, width)

    override fun maxIntrinsicHeight(width: Int) =
        measureScope.maxIntrinsicHeight(layoutScope, wrapped, width)

    override fun calculateAlignmentLine(alignmentLine: AlignmentLine): Int {
        if (measureResult.alignmentLines.containsKey(alignmentLine)) {
            // A key present with a null value still yields Int.MIN_VALUE, the same marker used for
            // a missing line.
            return measureResult.alignmentLines[alignmentLine] ?: Int.MIN_VALUE
        }
        var line = wrapped.alignmentLinePosition(alignmentLine)
        if (line == Int.MIN_VALUE) {
            return Int.MIN_VALUE
        }
        // A shallow placement at the current position brings wrapped.position up to date before
        // the offset is added. For example, a wrapped baseline of 20 with wrapped.position.y of 8
        // returns 28, while a vertical line uses position.x instead.
        isShallowPlacing = true
        placeAt(position, zIndex, layerBlock)
        isShallowPlacing = false
        line += if (alignmentLine is HorizontalAlignmentLine) wrapped.position.y else wrapped.position.x
        return line
    }

    override fun onModifierChanged() {
        super.onModifierChanged()
        measureState?.let {
            it.value = layoutModifier
        }
    }

    override fun drawContent(canvas: Canvas) {
        wrapped.draw(canvas)
        if (requireOwner(layoutNode).showLayoutBounds) {
            drawBorder(canvas, PAINT)
        }
    }

    private companion object {
        /**
         * Shared by every instance: a 1.0 stroke in the highlight color outlines bounds without
         * filling them.
         */
        private val PAINT = createPaint().apply {
            color = Color.highlight
            strokeWidth = 1.0f
            style = PaintStyle.stroke
        }
    }
}
