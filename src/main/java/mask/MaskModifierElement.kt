/*
 * A Compose modifier element that attaches a MaskModifierNode carrying a mask mode string. Compose
 * compares elements through equals and hashCode, and both depend only on mode. update leaves the
 * node unchanged, so a node keeps the mode it was created with.
 */
package mask

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * [ModifierNodeElement] for mask
 */
internal class MaskModifierElement(
    private val mode: String,
) : ModifierNodeElement<MaskModifierNode>() {
    override fun InspectorInfo.inspectableProperties() {
        // Shows the mode under the ampMask key to inspection tools.
        properties["ampMask"] = mode
    }

    override fun create(): MaskModifierNode {
        return MaskModifierNode(mode )
    }

    override fun update(node: MaskModifierNode) {
       // The node holds no state to update
    }

    override fun toString(): String {
        return "MaskElement(mode=$mode)"
    }

    override fun hashCode(): Int {
        return mode.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaskModifierElement) return false

        if (mode != other.mode) return false
        return true
    }


}
