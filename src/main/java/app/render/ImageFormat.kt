package app.render

/**
 * Encoding of the image data placed in the CSS.
 */
enum class ImageFormat {
    WEBP,
}
