package model

/**
 * The shape a node clips its content to.
 */
class ClipShape
