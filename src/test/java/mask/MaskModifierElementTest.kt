/*
 * Checks that the four Compose modifier extensions each add a MaskModifierElement carrying its own
 * tag. It also checks that elements equal and hash by that tag, expose it to the inspector as
 * "ampMask", and create a new node on each call.
 */
package mask

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ValueElement
import com.amplitude.android.sessionreplay.compose.ampBitmap
import com.amplitude.android.sessionreplay.compose.ampBlock
import com.amplitude.android.sessionreplay.compose.ampMask
import com.amplitude.android.sessionreplay.compose.ampUnmask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class MaskModifierElementTest {
    @Test
    fun modifiersAddElementsByMode() {
        val added = listOf(Modifier.ampMask(), Modifier.ampUnmask(), Modifier.ampBlock(), Modifier.ampBitmap())
        // The modifiers equal bare elements, so each extension adds exactly one element, and
        // elements with the same tag are equal.
        assertEquals(listOf("amp-mask", "amp-unmask", "amp-block", "amp-bitmap").map { MaskModifierElement(it) }, added)
        val mask = added[0] as MaskModifierElement
        assertEquals(MaskModifierElement("amp-mask").hashCode(), mask.hashCode())
        assertNotEquals(added[1], mask)
        assertEquals(listOf(ValueElement("ampMask", "amp-mask")), mask.inspectableElements.toList())
        // create builds a new node on every call, never a shared one.
        assertNotSame(mask.create(), mask.create())
    }
}
