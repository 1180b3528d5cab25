package geometry

/**
 * ushr keeps alpha unsigned, so alpha 0xFF gives "ff", not a sign-extended value.
 */
object ColorUtils {
    /**
     * An ARGB colour as CSS #rrggbbaa; example: 0x80FF0000 gives "#ff000080".
     */
    fun toCssColor(color: Int): String =
        "#%06x%02x".format(color and 0xFFFFFF, color ushr 24)
}
