package geometry

/**
 * One value per corner, in pixels; null leaves that corner unset.
 */
data class CornerRadii(
    val topLeft: Int?,
    val topRight: Int?,
    val bottomRight: Int?,
    val bottomLeft: Int?,
)
