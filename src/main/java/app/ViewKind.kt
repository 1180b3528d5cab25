package app

/**
 * How a view is captured.
 */
enum class ViewKind {
    /**
     * The order sets the ordinals, which ViewKindSwitchMap reads through ordinal() when it loads.
     */
    VIEW_GROUP,
    BASIC_VIEW,
    TEXTURE_VIEW,
    SURFACE_VIEW,
}
