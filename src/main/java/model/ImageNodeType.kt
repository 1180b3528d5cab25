package model

/**
 * Kinds of image node the renderer styles differently, named by their `value`.
 */
enum class ImageNodeType(val value: String) {
    /**
     * value is the name that is serialized; keep it the same when renaming a constant.
     */
    ImageNode("ImageNode"),
    ImageButton("ImageButton"),
}
