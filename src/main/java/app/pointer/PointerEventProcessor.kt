/*
 * Each call converts the raw event, records hit paths for pointers that went down, drops detached
 * nodes, dispatches the changes, and then forgets pointers that went up. Because paths are removed
 * only after dispatch, an up change still reaches the nodes it was hit-tested against. hitNodes is
 * a reused scratch list that is emptied after each recorded path.
 */
package app.pointer

import ui.modifier.ViewNode

/**
 * Hit-tests pointers that go down, keeps their hit paths and dispatches pointer changes along them.
 */
class PointerEventProcessor(val root: ViewNode) {

    private val hitPathTracker = HitPathTracker(root.coordinator)
    private val pointerInputProducer = PointerInputProducer()
    private val hitNodes = ArrayList<PointerInputNode>()

    fun processPointerEvent(
        pointerEvent: PointerEvent,
        positionCalculator: PositionCalculator
    ): Int {
        val pointerInputEvent = pointerInputProducer.produce(pointerEvent, positionCalculator)

        pointerInputEvent.changes.forEach {
            if (changedToDown(it.value)) {
                // Hit-test the new pointer and record its hit path.
                root.hitTest(
                    it.value.position, hitNodes
                )

                // A down that hits nothing records no path, so later changes for that pointer have
                // no path to follow.
                if (hitNodes.isNotEmpty()) {
                    hitPathTracker.addHitPath(
                        it.value.id, hitNodes
                    )
                    hitNodes.clear()
                }
            }
        }
        // Detached nodes are pruned before dispatch so they receive no changes.
        hitPathTracker.removeDetachedNodes()

        val result = hitPathTracker.dispatchChanges(pointerInputEvent)

        var anyMovementConsumed = false
        pointerInputEvent.changes.forEach {
            if (changedToUp(it.value)) {
                // The up is removed after dispatch so its final change was already delivered.
                hitPathTracker.removeHitPath(it.value.id)
            }

            if(isConsumed(it.value)) {
                anyMovementConsumed = true
            }
        }

        // The dispatch result and the consumed flag are combined into the returned Int.
        return PointerDispatchResult.create(result, anyMovementConsumed)
    }

    fun reset() {
        // Both the producer and the tracker are cleared together, so no stale pointer state
        // survives a reset.
        pointerInputProducer.reset()
        hitPathTracker.reset()
    }
}
