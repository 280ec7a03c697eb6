package ui.modifier

import app.pointer.DelegatingNode
import app.pointer.Offset
import app.pointer.PointerInputNode
import graphics.Canvas
import layout.AlignmentLine
import layout.Constraints
import layout.IntOffset
import layout.IntSize
import layout.LayoutModifier
import layout.MeasureResult
import layout.Measurable
import layout.ParentDataModifier
import layout.Placeable
import layout.ProvidedValuesModifier
import ui.Modifier

/** What a tree of nodes is shown in. */
class Owner(var showLayoutBounds: Boolean = false)

fun requireOwner(node: ViewNode): Owner = node.owner ?: throw IllegalStateException("$node is not attached to an owner")

/**
 * One node of a layout tree: its own content (a size and the alignment lines it reports), the
 * chain of wrappers that its modifiers add around that content, its pointer input and its children.
 */
class ViewNode(val density: Float = 1f) {
    private val children_ = mutableListOf<ViewNode>()
    val children: List<ViewNode> get() = children_
    var parent: ViewNode? = null
        private set
    var rootOwner: Owner? = null
    val owner: Owner? get() = parent?.owner ?: rootOwner
    val depth: Int get() = parent?.let { it.depth + 1 } ?: 0
    var pendingDetach = false
    var isAttached = true
        private set

    /** The node's own content. */
    var contentSize = IntSize(0, 0)
    val contentAlignmentLines = mutableMapOf<AlignmentLine, Int>()

    private val innerWrapper: NodeWrapper = InnerWrapper(this)
    var outerWrapper: NodeWrapper = innerWrapper
        private set
    val coordinator: NodeWrapper get() = outerWrapper
    private var pointerNodes: List<PointerInputNode> = emptyList()

    var modifiers: List<Modifier.Element> = emptyList()
        set(value) {
            field = value
            var outer = innerWrapper
            for (element in value.asReversed()) {
                outer = when (element) {
                    is LayoutModifier -> LayoutModifierCoordinator(outer, element)
                    is ParentDataModifier -> ParentDataCoordinator(outer, element)
                    is ProvidedValuesModifier -> ProvidedValuesCoordinator(outer, element)
                    else -> outer
                }
            }
            outerWrapper = outer
            pointerNodes = value.filterIsInstance<DelegatingNode>().map { it.node }
        }

    fun add(child: ViewNode) {
        child.parent = this
        children_.add(child)
    }

    fun detach() {
        isAttached = false
        pointerNodes.forEach { it.isAttached = false }
    }

    /** Measures the node through its wrappers and places it at [position] in its parent. */
    fun layout(constraints: Long, position: IntOffset = IntOffset(0, 0)) {
        outerWrapper.measure(constraints)
        outerWrapper.placeAt(position, 0f, null)
    }

    /**
     * Adds the pointer input of this node and of the children under [position], given in the
     * parent's coordinates; children's positions are relative to this node.
     */
    fun hitTest(position: Offset, hits: ArrayList<PointerInputNode>) {
        val local = Offset(position.x - outerWrapper.position.x, position.y - outerWrapper.position.y)
        val size = outerWrapper.measuredSize
        if (local.x < 0 || local.y < 0 || local.x >= size.width || local.y >= size.height) return
        hits.addAll(pointerNodes)
        children_.forEach { it.hitTest(local, hits) }
    }
}

/** One layer of a node: its own content innermost, then one wrapper per modifier. */
abstract class NodeWrapper(val layoutNode: ViewNode) : Placeable(), Measurable {
    open val wrapped: NodeWrapper? get() = null
    var position = IntOffset(0, 0)
        private set
    var zIndex = 0f
        private set
    var layerBlock: (() -> Unit)? = null
        private set

    open fun placeAt(position: IntOffset, zIndex: Float, layerBlock: (() -> Unit)?) {
        this.position = position
        this.zIndex = zIndex
        this.layerBlock = layerBlock
    }

    /** Where [alignmentLine] lies in this wrapper, or Int.MIN_VALUE when it has none. */
    abstract fun alignmentLinePosition(alignmentLine: AlignmentLine): Int
    open val parentData: Any? get() = null
    open val providedAlignmentLines: Set<AlignmentLine> get() = emptySet()
    abstract fun draw(canvas: Canvas)
}

/** The node's own content, sized to its content size within the constraints. */
internal class InnerWrapper(node: ViewNode) : NodeWrapper(node) {
    override fun measure(constraints: Long): Placeable {
        measuredSize = IntSize(
            minOf(layoutNode.contentSize.width, Constraints.maxWidth(constraints)),
            minOf(layoutNode.contentSize.height, Constraints.maxHeight(constraints))
        )
        return this
    }

    override fun minIntrinsicWidth(height: Int) = layoutNode.contentSize.width
    override fun maxIntrinsicWidth(height: Int) = layoutNode.contentSize.width
    override fun minIntrinsicHeight(width: Int) = layoutNode.contentSize.height
    override fun maxIntrinsicHeight(width: Int) = layoutNode.contentSize.height
    override fun alignmentLinePosition(alignmentLine: AlignmentLine) = layoutNode.contentAlignmentLines[alignmentLine] ?: Int.MIN_VALUE
    override val providedAlignmentLines: Set<AlignmentLine> get() = layoutNode.contentAlignmentLines.keys
    override fun draw(canvas: Canvas) {
        layoutNode.children.forEach { it.outerWrapper.draw(canvas) }
    }
}

/** The part of a layer that it can grow or shrink without measuring again. */
class Layer {
    var size = IntSize(0, 0)
        private set

    fun resize(size: IntSize) {
        this.size = size
    }
}

/** A wrapper that one modifier adds around [wrapped]. */
abstract class NodeCoordinator<T : Modifier.Element>(override val wrapped: NodeWrapper, var layoutModifier: T) :
    NodeWrapper(wrapped.layoutNode) {
    var measurementConstraints: Long = 0L
    val layoutScope get() = layout.MeasureScope(layoutNode.density)
    var layer: Layer? = null
    var isShallowPlacing = false

    /** The last measurement: setting it sets the measured size. */
    var measureResult: MeasureResult = MeasureResult(0, 0)
        set(value) {
            field = value
            measuredSize = IntSize(value.width, value.height)
        }

    override fun measure(constraints: Long): Placeable {
        measurementConstraints = constraints
        val inner = wrapped.measure(constraints)
        measureResult = MeasureResult(inner.measuredSize.width, inner.measuredSize.height)
        return this
    }

    override fun minIntrinsicWidth(height: Int) = wrapped.minIntrinsicWidth(height)
    override fun maxIntrinsicWidth(height: Int) = wrapped.maxIntrinsicWidth(height)
    override fun minIntrinsicHeight(width: Int) = wrapped.minIntrinsicHeight(width)
    override fun maxIntrinsicHeight(width: Int) = wrapped.maxIntrinsicHeight(width)

    /** Places this layer, then its content at the offset that the measurement gave it. */
    override fun placeAt(position: IntOffset, zIndex: Float, layerBlock: (() -> Unit)?) {
        super.placeAt(position, zIndex, layerBlock)
        wrapped.placeAt(measureResult.contentOffset, zIndex, null)
        if (!isShallowPlacing) layerBlock?.invoke()
    }

    open fun calculateAlignmentLine(alignmentLine: AlignmentLine): Int {
        val line = wrapped.alignmentLinePosition(alignmentLine)
        if (line == Int.MIN_VALUE) return line
        return line + if (alignmentLine is layout.HorizontalAlignmentLine) wrapped.position.y else wrapped.position.x
    }

    override fun alignmentLinePosition(alignmentLine: AlignmentLine) = calculateAlignmentLine(alignmentLine)
    open fun onModifierChanged() {}
    override val parentData: Any? get() = wrapped.parentData
    override val providedAlignmentLines: Set<AlignmentLine> get() = wrapped.providedAlignmentLines
    override fun draw(canvas: Canvas) = drawContent(canvas)
    open fun drawContent(canvas: Canvas) = wrapped.draw(canvas)

    fun drawBorder(canvas: Canvas, paint: android.graphics.Paint) {
        val half = paint.strokeWidth / 2
        canvas.drawRect(position.x + half, position.y + half, position.x + measuredSize.width - half, position.y + measuredSize.height - half, paint)
    }
}
