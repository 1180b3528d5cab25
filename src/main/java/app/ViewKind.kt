package app

/**
 * How a view is captured; SnapshotBuilder and ViewTypeSwitchMap read the ordinals, so the order
 * matters.
 */
enum class ViewKind {
    VIEW_GROUP,
    BASIC_VIEW,
    TEXTURE_VIEW,
    SURFACE_VIEW,
}
