package capture

import android.view.View

/**
 * Lazy debug message for a view left out of the snapshot; built only when invoked.
 */
internal class ViewSkipMessage(
    private val view: View,
) : () -> String {
    /**
     * View state is read when the message is invoked, not when it is built, so it shows the state
     * at logging time.
     */
    override fun invoke() =
        "Skipping ${view::class.java.name}: visibility ${view.visibility}, alpha ${view.alpha}"
}
