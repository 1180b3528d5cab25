/*
 * Pairs image data with its content hash and optional node type.
 */
package app.render

class EncodedImage(
    val hash: String,
    val data: String,
    val nodeType: String?
)
