/*
 * Wraps image data in an EncodedImage whose hash is the SHA-256 hex of its UTF-8 bytes, so
 * identical data always yields an identical hash.
 */
package app.render

object ImageHasher {
    fun createEncodedImage(imageData: String, nodeType: String?): EncodedImage {
        // SHA-256 of the UTF-8 bytes as lowercase hex
        val toHexString = { input: String ->
            val hashData = DigestFactory.digest.value.digest(input.toByteArray(Charsets.UTF_8))
            hashData.joinToString("") { "%02x".format(it) }
        }
        // This gives 64 hex characters, two per digest byte.
        val hash = toHexString(imageData)
        return EncodedImage(hash, imageData, nodeType)
    }
}
