/*
 * Links an encoded image to the class name of the element that shows it.
 */
package app.render

class ImageContent(
    val image: EncodedImage,
    val id: String
)
