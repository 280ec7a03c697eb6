package app.pointer

import ui.modifier.NodeWrapper

data class Offset(val x: Float, val y: Float)

/** Receives the changes of the pointers whose hit path runs through it. */
abstract class PointerInputNode {
    open var isAttached = true

    abstract fun onPointerEvent(changes: List<PointerInputChange>)
}

/** One pointer as the platform reports it, in screen coordinates. */
data class PointerInputData(val id: Long, val position: Offset, val down: Boolean)

/** What the platform reports at one moment: every pointer that is down or has just gone up. */
class PointerEvent(val pointers: List<PointerInputData>)

/** Turns screen coordinates into the root's. */
fun interface PositionCalculator {
    fun screenToLocal(position: Offset): Offset
}

/** A pointer's change since the last event. */
class PointerInputChange(
    val id: Long,
    val position: Offset,
    val pressed: Boolean,
    val previousPosition: Offset,
    val previousPressed: Boolean,
) {
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }
}

class InternalPointerEvent(val changes: Map<Long, PointerInputChange>)

fun changedToDown(change: PointerInputChange) = change.pressed && !change.previousPressed

fun changedToUp(change: PointerInputChange) = !change.pressed && change.previousPressed

fun isConsumed(change: PointerInputChange) = change.isConsumed

/** Keeps each pointer's last state, so each event becomes a set of changes. */
class PointerInputProducer {
    private val previous = mutableMapOf<Long, PointerInputData>()

    fun produce(event: PointerEvent, positionCalculator: PositionCalculator): InternalPointerEvent {
        val changes = LinkedHashMap<Long, PointerInputChange>()
        for (pointer in event.pointers) {
            val position = positionCalculator.screenToLocal(pointer.position)
            val last = previous[pointer.id]
            changes[pointer.id] = PointerInputChange(pointer.id, position, pointer.down, last?.position ?: position, last?.down ?: false)
            if (pointer.down) previous[pointer.id] = pointer.copy(position = position) else previous.remove(pointer.id)
        }
        return InternalPointerEvent(changes)
    }

    fun reset() = previous.clear()
}

/** The nodes that each pointer went down on, and the dispatch of its changes to them. */
class HitPathTracker(val rootCoordinator: NodeWrapper) {
    private val paths = LinkedHashMap<Long, MutableList<PointerInputNode>>()

    fun addHitPath(pointerId: Long, nodes: List<PointerInputNode>) {
        paths.getOrPut(pointerId) { mutableListOf() }.addAll(nodes)
    }

    fun removeDetachedNodes() = paths.values.forEach { path -> path.removeAll { !it.isAttached } }

    /** Hands each node the changes of the pointers on its path; true when any node got one. */
    fun dispatchChanges(event: InternalPointerEvent): Boolean {
        val byNode = LinkedHashMap<PointerInputNode, MutableList<PointerInputChange>>()
        for ((id, path) in paths) {
            val change = event.changes[id] ?: continue
            path.forEach { byNode.getOrPut(it) { mutableListOf() }.add(change) }
        }
        byNode.forEach { (node, changes) -> node.onPointerEvent(changes) }
        return byNode.isNotEmpty()
    }

    fun removeHitPath(pointerId: Long) {
        paths.remove(pointerId)
    }

    fun reset() = paths.clear()
}

object PointerDispatchResult {
    const val DISPATCHED = 1
    const val MOVEMENT_CONSUMED = 2

    fun create(dispatchedToSomething: Boolean, anyMovementConsumed: Boolean): Int =
        (if (dispatchedToSomething) DISPATCHED else 0) or (if (anyMovementConsumed) MOVEMENT_CONSUMED else 0)
}
