package app.pointer

import layout.Constraints
import layout.IntOffset
import layout.IntSize
import org.junit.Assert.assertEquals
import org.junit.Test
import ui.modifier.ViewNode

class PointerEventProcessorTest {
    private class Recorder(private val consume: Boolean = false) : PointerInputNode() {
        val seen = mutableListOf<String>()
        override fun onPointerEvent(changes: List<PointerInputChange>) {
            changes.forEach {
                seen.add(if (changedToDown(it)) "down" else if (changedToUp(it)) "up" else "move")
                if (consume) it.consume()
            }
        }
    }

    private fun input(recorder: Recorder) = object : DelegatingNode {
        override val node: PointerInputNode = recorder
    }

    @Test
    fun downMoveUpFollowTheHitPath() {
        val rootInput = Recorder()
        val buttonInput = Recorder(consume = true)
        val root = ViewNode().apply { contentSize = IntSize(100, 100); modifiers = listOf(input(rootInput)) }
        val button = ViewNode().apply { contentSize = IntSize(20, 20); modifiers = listOf(input(buttonInput)) }
        root.add(button)
        root.layout(Constraints.of(100, 100))
        button.layout(Constraints.of(100, 100), IntOffset(50, 50))
        val processor = PointerEventProcessor(root)
        val screen = PositionCalculator { Offset(it.x - 5, it.y - 5) }

        fun send(x: Float, down: Boolean, id: Long = 1) = processor.processPointerEvent(PointerEvent(listOf(PointerInputData(id, Offset(x, x), down))), screen)

        // 60,60 on screen is 55,55 in the root: on the button
        assertEquals(PointerDispatchResult.DISPATCHED or PointerDispatchResult.MOVEMENT_CONSUMED, send(60f, true))
        // a move off the button still goes along the path recorded at down
        send(90f, true)
        send(90f, false)
        assertEquals(listOf("down", "move", "up"), rootInput.seen)
        assertEquals(listOf("down", "move", "up"), buttonInput.seen)

        // after the up the path is gone; a down outside the button reaches the root alone
        assertEquals(PointerDispatchResult.DISPATCHED, send(20f, true, id = 2))
        assertEquals(4, rootInput.seen.size)
        assertEquals(3, buttonInput.seen.size)

        // a detached node drops out of the paths; a down outside everything reaches nothing
        button.detach()
        processor.reset()
        assertEquals(0, send(200f, true, id = 3))
    }
}
