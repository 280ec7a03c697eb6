package ui.modifier

import layout.ParentDataModifier

/**
 * A coordinator that provides the parent data, as modified by its [ParentDataModifier].
 */
internal class ParentDataCoordinator(
    wrapped: NodeWrapper,
    parentDataModifier: ParentDataModifier
) : NodeCoordinator<ParentDataModifier>(wrapped, parentDataModifier) {
    override val parentData: Any?
        get() = layoutModifier.run {
            // The parent data of the inner chain is passed in, so this modifier sees what the
            // modifiers it wraps produced and may replace it.
            modifyParentData(layoutNode.density, wrapped.parentData)
        }
}
