package ui.modifier

import collection.MutableVector

import java.util.Comparator

/**
 * Collects [ViewNode]s and, on [flushDetached], calls [ViewNode.detach] on each pending
 * node and on its whole subtree.
 */
class NodeTree {
    private val nodes = MutableVector<ViewNode>(arrayOfNulls(16), 0)

    private fun detachRecursively(node: ViewNode) {
        node.detach()

        // Clearing the flag also makes a duplicate entry of the same node a no-op.
        node.pendingDetach = false

        node.children.forEach {
            detachRecursively(it)
        }
    }

    /**
     * Handles the collected nodes that are still pending, shallower nodes first,
     * and then clears the collection.
     */
    fun flushDetached() {
        // Deepest first, then iterated in reverse, so ancestors are handled before descendants. An
        // ancestor's recursive detach clears the descendants' flags, so the descendants are
        // skipped and never detached twice.
        nodes.sortWith(DepthComparator)
        nodes.forEachReversed { node ->
            if (node.pendingDetach) {
                detachRecursively(node)
            }
        }
        nodes.clear()
    }

    /**
     * Adds a [ViewNode] and marks it pending until [flushDetached] is called.
     */
    fun add(node: ViewNode) {
        nodes.add(node)
        // Adding the same node twice keeps both entries, but only the first one reached is
        // detached.
        node.pendingDetach = true
    }

    /**
     * Clears all collected nodes and adds [rootNode] as the only pending one.
     */
    fun setRoot(rootNode: ViewNode) {
        nodes.clear()
        nodes.add(rootNode)
        rootNode.pendingDetach = true
    }

    companion object {
        // Deeper nodes first; equal depths are ordered by hashCode for a consistent order.
        private object DepthComparator : Comparator<ViewNode> {
            override fun compare(a: ViewNode, b: ViewNode): Int {
                val j = b.depth.compareTo(a.depth)
                if (j != 0) {
                    return j
                }
                // Nodes with equal hashes compare as equal, so their order among themselves is not
                // fixed.
                return a.hashCode().compareTo(b.hashCode())
            }
        }
    }
}
