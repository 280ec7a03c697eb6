package ui.modifier

import layout.AlignmentLine
import layout.ProvidedValuesModifier

/**
 * A coordinator that collects the alignment lines provided along the wrapped chain,
 * up to the outer wrapper of its node.
 */
internal class ProvidedValuesCoordinator(
    wrapped: NodeWrapper,
    modifier: ProvidedValuesModifier
) : NodeCoordinator<ProvidedValuesModifier>(wrapped, modifier) {
    override val providedAlignmentLines: Set<AlignmentLine>
        get() = mutableSetOf<AlignmentLine>().also {
            layoutNode
            var current: NodeWrapper? = wrapped
            // The walk includes the node's outerWrapper and stops there. If outerWrapper is never
            // reached, it ends where the chain ends.
            while (current != null) {
                it += current.providedAlignmentLines
                if (current == layoutNode.outerWrapper) {
                    break
                }
                current = current.wrapped
            }
        }
}
