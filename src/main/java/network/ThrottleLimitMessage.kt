/*
 * Constant log message for a reached daily upload limit; INSTANCE is exposed to Java as a static
 * field.
 */
package network

class ThrottleLimitMessage : () -> String {
    override fun invoke() = "Daily upload limit reached, uploads resume tomorrow."

    companion object {
        @JvmField
        val INSTANCE = ThrottleLimitMessage()
    }
}
