/*
 * Decides whether a view counts as sensitive input. Surface and texture views always count. An
 * EditText counts when its input type marks phone, password or email entry.
 */
package masking

import android.text.InputType
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.EditText

internal fun isTextInput(view: View): Boolean {
    if (view is SurfaceView ||
        view is TextureView
    ) {
        return true
    }
    if (view is EditText) {
        // Phone is an input class, so the class bits are masked and compared. The other checks are
        // variations, each tested as a nonzero bit overlap.
        if (((view.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) || // phone
            ((view.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) || // text - password
            ((view.inputType and InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0) || // text - number password
            ((view.inputType and InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) != 0) ||
            ((view.inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0) ||
            ((view.inputType and InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0) ||
            ((view.inputType and InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) != 0)
        ) {
            return true
        }
    }
    // Any other view counts as not sensitive, and so does an EditText with a plain text type.
    return false
}
