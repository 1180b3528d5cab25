/*
 * Turns a LayoutNode tree into a ViewNode tree whose attributes carry inline CSS for placement,
 * colours, fonts, clipping, transforms and background images. buildNode recurses depth-first and
 * calls computeNodeAttributes for each node. Both share one caller-supplied imageContent list,
 * which gains an entry for each node with image data or the placeholder. Each entry's id also
 * becomes that node's class, and buildImageCss turns an entry into the class rule that supplies
 * the image.
 */
package app.render

import android.graphics.Matrix
import geometry.ColorUtils
import geometry.SeparatorPatterns
import model.LayoutNode
import model.ImageNodeType
import model.ViewNode

object NodeRenderer {

    /**
     * For blocked nodes these are appended after all other declarations, so they win over
     * same-named ones earlier in the string, such as the node's own background-color.
     */
    val DEFAULT_IMAGE_STYLES = mapOf(
        "background-color" to "#DEDFE2",
        "background-image" to "url(https://assets.example/onenav/static/img/image-not-supported.svg)",
        "background-size" to "clamp(64px, 20%, 80%)",
        "background-repeat" to "no-repeat",
        "background-position" to "center",
        "border" to "dotted",
        "border-width" to "2px",
        "border-color" to "red"
    )

    /**
     * Children are built before this node's attributes, so descendants' images are appended to
     * imageContent ahead of the parent's.
     */
    fun buildNode(mobileNode: LayoutNode, imageContent: ArrayList<ImageContent>): ViewNode {
        // Null and empty child lists both give an empty list, and every recursive call appends to
        // the same imageContent list.
        val children = mobileNode.children?.takeIf { it.isNotEmpty() }
            ?.map { buildNode(it, imageContent) } ?: emptyList()

        val attributes = computeNodeAttributes(mobileNode, imageContent)

        return ViewNode(tag = mobileNode.tagName, id = mobileNode.nodeId, attributes = attributes, children = children)
    }


    /**
     * The element's attributes; the CSS is a single string under the "style" key.
     */
    fun computeNodeAttributes(mobileNode: LayoutNode, imageContent: ArrayList<ImageContent>): Map<String, Any?> {

        var classes = ArrayList<String>()
        // Null entries stay in this map and are dropped later by toCssString; no unit is added, so
        // fontSize 14.7 becomes font-size:14.
        val leadingStyles = mapOf<String, Any?>(
            "color" to mobileNode.textColor?.let(ColorUtils::toCssColor) ,
            "background-color" to mobileNode.backgroundColor?.let(ColorUtils::toCssColor) ,
            "font-size" to mobileNode.fontSize?.toInt(),
            "font-family" to mobileNode.fontFamily,
            "text-transform" to if (mobileNode.allCaps ?: false) "uppercase" else null
        )

        // Later steps add margins, zoom, clipping, font weight and z-index to this copy, and its
        // insertion order is the output order.
        var styleMap = leadingStyles.toMutableMap()

        // A nonzero scrollX or scrollY shifts the node by negative margins; example: scrollX 4,
        // scrollY 2 gives margin-left "-4" and margin-top "-2", with no unit added.
        val isScrolled = if (mobileNode.scrollX != 0 || mobileNode.scrollY != 0) {
            styleMap["margin-top"] = (-mobileNode.scrollY).toString()
            styleMap["margin-left"] = (-mobileNode.scrollX).toString()
            true
        } else {
            false
        }
        if (mobileNode.density != null) {
            styleMap["zoom"] = mobileNode.density
        }
        if (mobileNode.clipChildren) {
            // When the node is scrolled, the clip rectangle starts at the scroll offsets; for
            // example, scrollX 4, scrollY 2, width 100 and height 50 give xywh(4px 2px 100px
            // 50px).
            if (isScrolled) {
                styleMap["clip-path"] = "xywh(${mobileNode.scrollX}px ${mobileNode.scrollY}px ${mobileNode.width}px ${mobileNode.height}px)"
            } else {
                styleMap["overflow"] = "clip"
            }
        }
        if (mobileNode.fontWeight != null) {
            styleMap["font-weight"] = mobileNode.fontWeight
        }


        // Without cornerRadii the map is empty and serialises to nothing; null corners are
        // skipped, and the rest get the px suffix.
        val customBorderStyles = mobileNode.cornerRadii?. let { corners ->
            mapOf(
                "border-top-left-radius" to corners.topLeft,
                "border-top-right-radius" to corners.topRight,
                "border-bottom-right-radius" to corners.bottomRight,
                "border-bottom-left-radius" to corners.bottomLeft
            )
        } ?: mapOf<String, Int?>()

        // Edges start from position plus size and are pulled inward by insets; example:
        // positionX 10, width 100, topLeft 5, bottomRight 3 gives left 15 and width 92.
        var left = mobileNode.positionX
        var top = mobileNode.positionY
        var right = mobileNode.positionX + mobileNode.width
        var bottom = mobileNode.positionY + mobileNode.height
        // Each inset field moves one edge: topRight the top, topLeft the left, bottomLeft the
        // bottom and bottomRight the right. A null field leaves its edge unchanged.
        mobileNode.insets?.let { radii ->
            radii.topRight?.let { top += it }
            radii.topLeft?.let { left += it }
            radii.bottomLeft?.let { bottom -= it }
            radii.bottomRight?.let { right -= it }
        }
        val unit = "px"
        // A null z means zero, which skips the z-index branch.
        val zIndex = mobileNode.z?.toInt() ?: 0

        // Absolute position and size of the node
        val geometryCss = styleMapOf(
            "position" to "absolute",
            "left" to "${left}${unit}",
            "top" to "${top}${unit}",
            "width" to "${right - left}${unit}",
            "height" to "${bottom - top}${unit}"
        )
        // The view's elevation orders it among its siblings
        if (zIndex != 0) {
            // toInt truncates toward zero, so a z of 0.7 or -0.7 also gives no z-index.
            styleMap["z-index"] = zIndex
        }

        // Transform and background image styles
        val extraStyleMap = mutableMapOf<String, Any?>()

        mobileNode.transform?.takeIf { !it.isIdentity }?.let { matrix ->
            val matrixValues = FloatArray(9).also { matrix.getValues(it) }

            // Android's scaleX, skewY, skewX, scaleY, transX and transY fill CSS matrix(a, b, c,
            // d, e, f), and the perspective row is dropped; a scale of 2 moved by 10, 5 gives
            // matrix(2.0, 0.0, 0.0, 2.0, 10.0, 5.0).
            val cssMatrix = "matrix(" +
                    "${matrixValues[Matrix.MSCALE_X]}, ${matrixValues[Matrix.MSKEW_Y]}, " +
                    "${matrixValues[Matrix.MSKEW_X]}, ${matrixValues[Matrix.MSCALE_Y]}, " +
                    "${matrixValues[Matrix.MTRANS_X]}, ${matrixValues[Matrix.MTRANS_Y]})"
            extraStyleMap += "transform" to cssMatrix
            // CSS would otherwise transform about the element's centre; 0 0 uses its top-left
            // corner.
            extraStyleMap += "transform-origin" to "0 0"
        }


        // Explicit image data wins. Without it, only nodes whose imageType equals
        // ImageNodeType.ImageNode.value get the placeholder icon, and other nodes get no image.
        var imageUrl = mobileNode.imageData ?: (if(mobileNode.imageType== ImageNodeType.ImageNode.value) "https://assets.example/onenav/static/img/image-icon.svg" else null)
        if (imageUrl != null) {
            val encodedImage = ImageHasher.createEncodedImage(imageUrl,mobileNode.imageType)
            // Nodes with identical data share one class, but each node still appends its own
            // imageContent entry.
            val imageId = "bg-${encodedImage.hash}"
            classes.add(imageId)
            imageContent.add(ImageContent(encodedImage, imageId))
            extraStyleMap += "background-repeat" to "no-repeat"
            extraStyleMap += "background-position" to "center"
            // Inline declarations outrank class rules, so this stretch overrides the contain size
            // in the rule from buildImageCss.
            extraStyleMap += "background-size" to "100% 100%"
        }

        // Order matters because a later duplicate declaration wins. The order is geometry, then
        // transform and image, then corner radii, then node styles, and last the blocked defaults.
        val styles = geometryCss.plus(extraStyleMap.toCssString())
            .plus(customBorderStyles.toCssString(unit))
            .plus(styleMap.toCssString())
            .plus(if(mobileNode.isBlocked) DEFAULT_IMAGE_STYLES.toCssString() else "")


        // Element attributes
        var nodeProps = mapOf(
            "id" to mobileNode.nodeId,
            "style" to styles,
            "data-view-class" to mobileNode.viewClassName,
            "mobile-id" to mobileNode.nodeId,
            "data-resource-name" to mobileNode.resourceName?.replace(SeparatorPatterns.dotRegex, SeparatorPatterns.separator)?.replace(SeparatorPatterns.colonRegex, SeparatorPatterns.separator)?.replace(SeparatorPatterns.slashRegex, SeparatorPatterns.separator)
        )
        if (mobileNode.tagName == "iframe") {
            // A sandbox that allows same-origin but lacks allow-scripts keeps scripts inside the
            // frame disabled.
            nodeProps = nodeProps + ("sandbox" to "allow-same-origin") + ("scrolling" to "no")
        }
        if (classes.isNotEmpty()) {
            nodeProps = nodeProps + ("class" to classes.joinToString(" "))
        }
        mobileNode.handler?.let {
            nodeProps = nodeProps + ("data-handler" to it)
        }
        return nodeProps
    }

    /**
     * This walks the keys in insertion order, skips null values and appends suffix to each value.
     * For example, a to 1 and b to null with px give a:1px;, and an empty map gives "".
     */
    fun Map<String, Any?>.toCssString(suffix: String = ""): String {
        return this.keys.fold(""){ acc, key ->
            this[key]?.let { acc.plus(key).plus(':').plus(it).plus(suffix).plus(';') }?: acc
        }
    }


    /**
     * The data is inserted as base64 under a fixed image/webp MIME type regardless of its
     * content; a web address (the placeholder icon) is inserted as it is.
     */
    fun buildImageCss(encodedImage: EncodedImage,identifier: String): String {
        val mimeType = "image/webp"


        val mainCss = styleMapOf(
            "display" to "flex",
            "align-items" to "stretch",
            "justify-content" to "center",
            "background-size" to "contain",
            "background-repeat" to "no-repeat"
        )

        // This holds zero, one or two declaration strings joined by newlines; if neither case
        // matches, the result is empty.
        val extraCss = buildList<String> {
            // Special case: generic placeholder image gets a light background
            if (encodedImage.data == "https://assets.example/onenav/static/img/image-icon.svg") {
                add(styleMapOf("background" to "#ebf5ff"))
            }
            // Image buttons get object-fit: contain
            if (encodedImage.nodeType == ImageNodeType.ImageButton.value) {
                add(styleMapOf("object-fit" to "contain"))
            }
        }.joinToString("\n")

        return ".$identifier { background-image: url(${encodedImage.data.takeIf { it.startsWith("https://") } ?: "data:$mimeType;base64,${encodedImage.data}"}); $mainCss $extraCss}"

    }

    fun styleMapOf(vararg pairs: Pair<String, Any>): String {
        // No pairs give an empty string. With duplicate keys, toMap keeps the last value, and no
        // unit is added.
        return if (pairs.isNotEmpty()) pairs.toMap().toCssString() else ""
    }

}
