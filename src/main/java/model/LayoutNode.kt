package model

import android.graphics.Matrix
import app.DrawableEntry
import app.IdGenerator
import geometry.CornerRadii

/**
 * Tree node for one view; children and parent link both ways, and a child also holds its parent's
 * id in parentId and its next sibling's in nextId.
 */
class LayoutNode(
    var nodeId: Int = IdGenerator.nextId(), // stable per view across snapshots
    var viewClassName: String,
    var resourceName: String? = null,
    var handler: String? = null,
    var isBlocked: Boolean = false,
    val tagName: String = "div",
    val positionX: Int,
    val positionY: Int,
    val z: Float? = null,
    val width: Int,
    val height: Int,
    val scrollX: Int = 0,
    val scrollY: Int = 0,
    var transform: Matrix? = null,
    var insets: CornerRadii? = null,
    var cornerRadii: CornerRadii? = null,
    var clipShape: ClipShape? = null,
    var text: String? = null, // text content of the view
    var textColor: Int? = null,
    var backgroundColor: Int? = null,
    var fontSize: Float? = null,
    var allCaps: Boolean? = null,
    var fontFamily: String? = null,
    var fontWeight: Int? = null,
    var src: String? = null,
    var alt: String? = null,
    var placeholder: String? = null,
    var label: String? = null, // label of the view
    var maskTag: String? = null,
    var parentId: Int? = null,
    var nextId: Int? = null,
    var children: MutableList<LayoutNode>? = null, // sub-tree
    var clipChildren: Boolean = false,
    @Transient var imageData: String? = null,
    @Transient var imageType: String? = null,
    var capture: DrawableEntry? = DrawableEntry(null, null, 0L),
    var parent: LayoutNode? = null, // pointer to parent node
    var density: Float? = null,
) : BaseEvent(nodeId, RREventType.INCREMENTAL_SNAPSHOT.value) {

    // what an update compares: the node's own fields, without its links
    val content: LayoutNode get() = copy()

    // Copies the node's own fields but drops links: nextId, children, capture and parent come
    // back null, so the copy sits outside any tree. Reference fields such as transform, insets and
    // clipShape are shared with the original, not duplicated.
    fun copy(): LayoutNode {
        return LayoutNode(
            nodeId = nodeId,
            viewClassName = viewClassName,
            resourceName = resourceName,
            handler = handler,
            isBlocked = isBlocked,
            tagName = tagName,
            positionX = positionX,
            positionY = positionY,
            z = z,
            width = width,
            height = height,
            scrollX = scrollX,
            scrollY = scrollY,
            transform = transform,
            insets = insets,
            cornerRadii = cornerRadii,
            clipShape = clipShape,
            text = text,
            textColor = textColor,
            backgroundColor = backgroundColor,
            fontSize = fontSize,
            allCaps = allCaps,
            fontFamily = fontFamily,
            fontWeight = fontWeight,
            src = src,
            alt = alt,
            placeholder = placeholder,
            label = label,
            maskTag = maskTag,
            parentId = parentId,
            nextId = null,
            children = null,
            clipChildren = clipChildren,
            imageData = imageData,
            imageType = imageType,
            capture = null,
            parent = null,
            density = density,
        )
    }

    // links the inserted child to this node and to its neighbouring siblings by id
    fun addChild(child: LayoutNode?, index: Int) {
        // A null child is ignored and leaves children untouched.
        if (child == null) {
            return
        }
        // The list is created only on the first insert, so a childless node keeps children as
        // null.
        if (children == null) {
            children = ArrayDeque()
        }

        // parentId of the inserted child is set to this node's eventId, not to the preceding
        // sibling's.
        child.parentId = eventId

        // A non-negative index inserts in place; any negative index appends at the end.
        if (index >= 0) {
            // The sibling that will sit just before the child is pointed at it before the insert
            // shifts positions.
            if (index > 0) {
                children!![index - 1].nextId = child.eventId
            }
            // An index larger than the current size makes add throw, after the previous sibling's
            // nextId has already been changed.
            children!!.add(index, child)

            // Only a child that is not last gets nextId; for example, inserting at 1 into three
            // children makes the child point to the one now at 2.
            if (index < (children!!.size - 1)) {
                child.nextId = children!![index + 1].eventId
            }
        } else {
            // When appending, the old last child, if any, now points to the new one; the new
            // child's nextId is left unchanged.
            children!!.lastOrNull()?.let { it.nextId = child.eventId }
            children!!.add(child)
        }
    }

    // Short form for logs: class, resource name, position and size only.
    override fun toString(): String {
        return "[$viewClassName $resourceName] [xy=$positionX,$positionY] [wh=${width}x$height]"
    }

    // Must cover the same fields as equals; changing one without the other breaks hash-based
    // collections.
    override fun hashCode(): Int {
        var result = nodeId.hashCode()
        result = 31 * result + viewClassName.hashCode()
        result = 31 * result + (resourceName?.hashCode() ?: 0)
        result = 31 * result + (handler?.hashCode() ?: 0)
        result = 31 * result + isBlocked.hashCode()
        result = 31 * result + tagName.hashCode()
        result = 31 * result + positionX.hashCode()
        result = 31 * result + positionY.hashCode()
        result = 31 * result + (z?.hashCode() ?: 0)
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + scrollX.hashCode()
        result = 31 * result + scrollY.hashCode()
        result = 31 * result + (transform?.hashCode() ?: 0)
        result = 31 * result + (insets?.hashCode() ?: 0)
        result = 31 * result + (cornerRadii?.hashCode() ?: 0)
        result = 31 * result + (clipShape?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (fontSize?.hashCode() ?: 0)
        result = 31 * result + (allCaps?.hashCode() ?: 0)
        result = 31 * result + (fontFamily?.hashCode() ?: 0)
        result = 31 * result + (fontWeight?.hashCode() ?: 0)
        result = 31 * result + (src?.hashCode() ?: 0)
        result = 31 * result + (alt?.hashCode() ?: 0)
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (maskTag?.hashCode() ?: 0)
        result = 31 * result + (parentId?.hashCode() ?: 0)
        result = 31 * result + (nextId?.hashCode() ?: 0)
        // Children take part, and the parent by its id only (its hash would take this node's
        // again), so a node's hash changes whenever its subtree or parent changes.
        result = 31 * result + (children?.hashCode() ?: 0)
        result = 31 * result + clipChildren.hashCode()
        result = 31 * result + (imageData?.hashCode() ?: 0)
        result = 31 * result + (imageType?.hashCode() ?: 0)
        result = 31 * result + (capture?.hashCode() ?: 0)
        result = 31 * result + (parent?.nodeId ?: 0)
        result = 31 * result + (density?.hashCode() ?: 0)
        return result
    }


    // Field-by-field comparison including transient, tree and link fields, so two nodes with equal
    // content but different ids or positions in the tree are not equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayoutNode) return false

        if (nodeId != other.nodeId) return false
        if (viewClassName != other.viewClassName) return false
        if (resourceName != other.resourceName) return false
        if (handler != other.handler) return false
        if (isBlocked != other.isBlocked) return false
        if (tagName != other.tagName) return false
        if (positionX != other.positionX) return false
        if (positionY != other.positionY) return false
        if (z != other.z) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (scrollX != other.scrollX) return false
        if (scrollY != other.scrollY) return false
        if (transform != other.transform) return false
        if (insets != other.insets) return false
        if (cornerRadii != other.cornerRadii) return false
        if (clipShape != other.clipShape) return false
        if (text != other.text) return false
        if (textColor != other.textColor) return false
        if (backgroundColor != other.backgroundColor) return false
        if (fontSize != other.fontSize) return false
        if (allCaps != other.allCaps) return false
        if (fontFamily != other.fontFamily) return false
        if (fontWeight != other.fontWeight) return false
        if (src != other.src) return false
        if (alt != other.alt) return false
        if (placeholder != other.placeholder) return false
        if (label != other.label) return false
        if (maskTag != other.maskTag) return false
        if (parentId != other.parentId) return false
        if (nextId != other.nextId) return false
        if (children != other.children) return false
        if (clipChildren != other.clipChildren) return false
        if (imageData != other.imageData) return false
        if (imageType != other.imageType) return false
        if (capture != other.capture) return false
        if (parent?.nodeId != other.parent?.nodeId) return false
        if (density != other.density) return false

        return true
    }
}
