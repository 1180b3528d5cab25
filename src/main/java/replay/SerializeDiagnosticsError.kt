/*
 * Builds error log text for diagnostics that failed to serialize.
 */
package replay

class SerializeDiagnosticsError(private val error: Throwable) : () -> String {
    override fun invoke() = "Error serializing diagnostics: $error"
}
