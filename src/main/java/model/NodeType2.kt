package model

/**
 * Kinds of image node the renderer styles differently, named by their `value`.
 */
enum class NodeType2(val value: String) {
    ImageNode("ImageNode"),
    ImageButton("ImageButton"),
}
