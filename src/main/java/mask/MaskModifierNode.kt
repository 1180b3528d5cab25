package mask

import androidx.compose.ui.Modifier

/**
 * [Modifier.Node] that handles the mask
 */
internal class MaskModifierNode(
    private val mode: String,
) : Modifier.Node()
