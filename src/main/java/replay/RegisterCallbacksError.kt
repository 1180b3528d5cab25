/*
 * Builds error log text for failed activity lifecycle callback registration.
 */
package replay

class RegisterCallbacksError(private val error: Throwable) : () -> String {
    override fun invoke() = "Error registering activity lifecycle callbacks: $error"
}
