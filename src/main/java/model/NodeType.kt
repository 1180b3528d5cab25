package model

/**
 * rrweb-snapshot's serialized node types.
 */
enum class NodeType(val value: Int) {
    /**
     * The gap is rrweb's: code 1 is its doctype node type, which has no constant here.
     */
    DOCUMENT(0),
    ELEMENT(2),
    TEXT(3),
}
