package model

import android.graphics.Matrix
import app.DrawableEntry
import app.IdGenerator
import geometry.CornerRadii

/**
 * Tree node for one view; children and parent link both ways, and a child also holds its parent's
 * id in previousId and its next sibling's in nextId.
 */
class LayoutNode(
    var type: Int = IdGenerator.nextId(),
    var viewClassName: String,
    var id: String? = null,
    var className: String? = null, // (NULLABLE)
    var selfClosing: Boolean = false,
    val tagName: String = "div",
    val positionX: Int,
    val positionY: Int,
    val scale: Float? = null,
    val width: Int,
    val height: Int,
    val depth: Int = 0,
    val zIndex: Int = 0,
    var transform: Matrix? = null, // (NULLABLE)
    var fillStyle: CornerRadii? = null, // (NULLABLE)
    var strokeStyle: CornerRadii? = null, // (NULLABLE)
    var clipShape: ClipShape? = null, // (NULLABLE)
    var text: String? = null, // text content of the view (NULLABLE)
    var minWidth: Int? = null,
    var maxWidth: Int? = null,
    var opacity: Float? = null,
    var enabled: Boolean? = null,
    var href: String? = null,
    var tabIndex: Int? = null,
    var src: String? = null,
    var alt: String? = null,
    var placeholder: String? = null,
    var label: String? = null, // label of the view (NULLABLE)
    var name: String? = null,
    var previousId: Int? = null,
    var nextId: Int? = null,
    var children: MutableList<LayoutNode>? = null, // sub-tree (NULLABLE)
    var focusable: Boolean = false,
    @Transient var cachedText: String? = null,
    @Transient var debugName: String? = null,
    var style: DrawableEntry? = DrawableEntry(null, null, 0L),
    var parent: LayoutNode? = null, // pointer to parent node
    var alpha: Float? = null,
) : BaseEvent(type, RREventType.INCREMENTAL_SNAPSHOT.value) {

    // the node id, stable per view across snapshots
    val nodeId: Int get() = type
    val isFocusable: Boolean get() = focusable
    val isSelfClosing: Boolean get() = selfClosing
    val id2: String? get() = id
    // what an update compares: the node's own fields, without its links
    val content: LayoutNode get() = copy()

    // Copies the node's own fields but drops links: nextId, children, style and parent come back
    // null, so the copy sits outside any tree. Reference fields such as transform, fillStyle and
    // clipShape are shared with the original, not duplicated.
    fun copy(): LayoutNode {
        return LayoutNode(
            type = type,
            viewClassName = viewClassName,
            id = id,
            className = className,
            selfClosing = selfClosing,
            tagName = tagName,
            positionX = positionX,
            positionY = positionY,
            scale = scale,
            width = width,
            height = height,
            depth = depth,
            zIndex = zIndex,
            transform = transform,
            fillStyle = fillStyle,
            strokeStyle = strokeStyle,
            clipShape = clipShape,
            text = text,
            minWidth = minWidth,
            maxWidth = maxWidth,
            opacity = opacity,
            enabled = enabled,
            href = href,
            tabIndex = tabIndex,
            src = src,
            alt = alt,
            placeholder = placeholder,
            label = label,
            name = name,
            previousId = previousId,
            nextId = null,
            children = null,
            focusable = focusable,
            cachedText = cachedText,
            debugName = debugName,
            style = null,
            parent = null,
            alpha = alpha,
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

        // previousId of the inserted child is set to this node's eventId, not to the preceding
        // sibling's.
        child.previousId = eventId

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

    // Short form for logs: class, id, position and size only.
    override fun toString(): String {
        return "[$viewClassName $id] [xy=$positionX,$positionY] [wh=${width}x$height]"
    }

    // Must cover the same fields as equals; changing one without the other breaks hash-based
    // collections.
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + viewClassName.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (className?.hashCode() ?: 0)
        result = 31 * result + selfClosing.hashCode()
        result = 31 * result + tagName.hashCode()
        result = 31 * result + positionX.hashCode()
        result = 31 * result + positionY.hashCode()
        result = 31 * result + (scale?.hashCode() ?: 0)
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + depth.hashCode()
        result = 31 * result + zIndex.hashCode()
        result = 31 * result + (transform?.hashCode() ?: 0)
        result = 31 * result + (fillStyle?.hashCode() ?: 0)
        result = 31 * result + (strokeStyle?.hashCode() ?: 0)
        result = 31 * result + (clipShape?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (minWidth?.hashCode() ?: 0)
        result = 31 * result + (maxWidth?.hashCode() ?: 0)
        result = 31 * result + (opacity?.hashCode() ?: 0)
        result = 31 * result + (enabled?.hashCode() ?: 0)
        result = 31 * result + (href?.hashCode() ?: 0)
        result = 31 * result + (tabIndex?.hashCode() ?: 0)
        result = 31 * result + (src?.hashCode() ?: 0)
        result = 31 * result + (alt?.hashCode() ?: 0)
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (previousId?.hashCode() ?: 0)
        result = 31 * result + (nextId?.hashCode() ?: 0)
        // Children take part, and the parent by its id only (its hash would take this node's
        // again), so a node's hash changes whenever its subtree or parent changes.
        result = 31 * result + (children?.hashCode() ?: 0)
        result = 31 * result + focusable.hashCode()
        result = 31 * result + (cachedText?.hashCode() ?: 0)
        result = 31 * result + (debugName?.hashCode() ?: 0)
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + (parent?.nodeId ?: 0)
        result = 31 * result + (alpha?.hashCode() ?: 0)
        return result
    }


    // Field-by-field comparison including transient, tree and link fields, so two nodes with equal
    // content but different ids or positions in the tree are not equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayoutNode) return false

        if (type != other.type) return false
        if (viewClassName != other.viewClassName) return false
        if (id != other.id) return false
        if (className != other.className) return false
        if (selfClosing != other.selfClosing) return false
        if (tagName != other.tagName) return false
        if (positionX != other.positionX) return false
        if (positionY != other.positionY) return false
        if (scale != other.scale) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (depth != other.depth) return false
        if (zIndex != other.zIndex) return false
        if (transform != other.transform) return false
        if (fillStyle != other.fillStyle) return false
        if (strokeStyle != other.strokeStyle) return false
        if (clipShape != other.clipShape) return false
        if (text != other.text) return false
        if (minWidth != other.minWidth) return false
        if (maxWidth != other.maxWidth) return false
        if (opacity != other.opacity) return false
        if (enabled != other.enabled) return false
        if (href != other.href) return false
        if (tabIndex != other.tabIndex) return false
        if (src != other.src) return false
        if (alt != other.alt) return false
        if (placeholder != other.placeholder) return false
        if (label != other.label) return false
        if (name != other.name) return false
        if (previousId != other.previousId) return false
        if (nextId != other.nextId) return false
        if (children != other.children) return false
        if (focusable != other.focusable) return false
        if (cachedText != other.cachedText) return false
        if (debugName != other.debugName) return false
        if (style != other.style) return false
        if (parent?.nodeId != other.parent?.nodeId) return false
        if (alpha != other.alpha) return false

        return true
    }
}
