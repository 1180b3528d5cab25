/*
 * Maps rrweb's incremental snapshot source codes to their names and back; the codes run from 0 to
 * 14 with no gaps.
 */
package model

/**
 * rrweb's incremental snapshot sources (IncrementalSource in its type definitions).
 */
enum class IncrementalSource(val value: Int) {
    MUTATION(0),
    MOUSE_MOVE(1),
    MOUSE_INTERACTION(2),
    SCROLL(3),
    VIEWPORT_RESIZE(4),
    INPUT(5),
    TOUCH_MOVE(6),
    MEDIA_INTERACTION(7),
    STYLE_SHEET_RULE(8),
    CANVAS_MUTATION(9),
    FONT(10),
    LOG(11),
    DRAG(12),
    STYLE_DECLARATION(13),
    SELECTION(14);

    companion object {
        /**
         * Built once from all entries, keyed by code; looking up a code outside 0..14 finds no
         * entry and gives null.
         */
        private val byValue = entries.associateBy { it.value }

        fun byId(): Map<Int, IncrementalSource> = byValue
    }
}
