/*
 * Holds one SHA-256 MessageDigest, created on first use and then reused.
 */
package app.render

import java.security.MessageDigest

object DigestFactory {
    val digest: Lazy<MessageDigest> = lazy { MessageDigest.getInstance("SHA-256") }
}
