package app.pointer

import ui.Modifier

/**
 * A modifier element that exposes a PointerInputNode through node.
 */
interface DelegatingNode : Modifier.Element {
    val node: PointerInputNode
}
