package model

import com.google.gson.annotations.SerializedName

/**
 * A rendered view, serialized as an rrweb element node; its attributes carry the CSS.
 */
class ViewNode(
    @SerializedName("tagName") val tag: String,
    @SerializedName("id") val id: Int,
    @SerializedName("attributes") val attributes: Map<String, Any?>,
    @SerializedName("childNodes") val children: List<ViewNode>,
) {
    /**
     * Always 2, rrweb's element type; Gson writes it even though it is not a constructor
     * parameter.
     */
    @SerializedName("type")
    val type: Int = NodeType.ELEMENT.value

    companion object {
        /** The document's id: the target of events that belong to no particular view. */
        fun defaultId(): Int = 1
    }
}
