/*
 * Lazily builds the error message for a block file that does not exist.
 */
package persistence

class MissingFileEvent(private val name: String) : () -> String {
    override fun invoke() = "Replay file $name does not exist."
}
