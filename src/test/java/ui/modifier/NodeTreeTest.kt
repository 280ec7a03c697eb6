package ui.modifier

import layout.Constraints
import layout.HorizontalAlignmentLine
import layout.IntOffset
import layout.IntSize
import layout.LayoutModifier
import layout.MeasureResult
import layout.MeasureScope
import layout.Measurable
import layout.ParentDataModifier
import layout.ProvidedValuesModifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: the layout-bounds paint is an android.graphics.Paint.
@RunWith(RobolectricTestRunner::class)
class NodeTreeTest {
    @Test
    fun detachesShallowerNodesFirstAndEachOnce() {
        val order = mutableListOf<String>()
        fun node(name: String) = ViewNode().apply {
            modifiers = listOf(object : app.pointer.DelegatingNode {
                override val node = object : app.pointer.PointerInputNode() {
                    override var isAttached = true
                        set(value) {
                            field = value
                            if (!value) order.add(name)
                        }

                    override fun onPointerEvent(changes: List<app.pointer.PointerInputChange>) {}
                }
            })
        }
        val root = node("root")
        val child = node("child")
        val grandchild = node("grandchild")
        val other = node("other")
        root.add(child)
        child.add(grandchild)
        root.add(other)

        val tree = NodeTree()
        tree.add(grandchild)
        tree.add(child)
        tree.add(other)
        tree.flushDetached()
        // each once, an ancestor before its descendants (equal depths in hash order)
        assertEquals(setOf("child", "grandchild", "other"), order.toSet())
        assertEquals(3, order.size)
        assertTrue(order.indexOf("child") < order.indexOf("grandchild"))
        assertFalse(root.isAttached.not() || child.pendingDetach || grandchild.pendingDetach || other.pendingDetach)
    }

    private val baseline = HorizontalAlignmentLine()

    /** Pads its content by 10 on every side and reports its own line at 3. */
    private val padding = object : LayoutModifier {
        override fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long): MeasureResult {
            val inner = measurable.measure(Constraints.of(Constraints.maxWidth(constraints) - 20, Constraints.maxHeight(constraints) - 20))
            return MeasureResult(inner.measuredSize.width + 20, inner.measuredSize.height + 20, contentOffset = IntOffset(10, 10))
        }
    }

    @Test
    fun coordinatorsMeasureAndOffsetAlignmentLines() {
        val node = ViewNode()
        node.contentSize = IntSize(50, 30)
        node.contentAlignmentLines[baseline] = 24
        node.modifiers = listOf(padding, object : ProvidedValuesModifier {}, object : ParentDataModifier {
            override fun modifyParentData(density: Float, parentData: Any?) = "weight"
        })
        node.layout(Constraints.of(100, 100))
        assertEquals(IntSize(70, 50), node.coordinator.measuredSize)
        // the content's line at 24, moved down by the padding's 10
        assertEquals(34, node.coordinator.alignmentLinePosition(baseline))
        assertEquals("weight", node.coordinator.parentData)
        assertEquals(setOf(baseline), node.coordinator.providedAlignmentLines)

        val ownLine = object : LayoutModifier {
            override fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long) =
                MeasureResult(5, 5, mapOf(baseline to 3))
        }
        node.modifiers = listOf(ownLine)
        node.layout(Constraints.of(100, 100))
        // the modifier's own result, not an earlier one
        assertEquals(IntSize(5, 5), node.coordinator.measuredSize)
        assertEquals(3, node.coordinator.alignmentLinePosition(baseline))
    }
}
