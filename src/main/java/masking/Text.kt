package masking

/***
 * Determines the length of this [String] when encoded in UTF-8.
 *
 * @return The number of bytes required to represent the [String] in UTF-8 encoding,
 * or -1L if the encoding fails.
 */
internal val String.utf8Length: Long get() {
    // Encodes with the default charset; any failure gives -1 instead of throwing.
    return try {
        toByteArray().size.toLong()
    } catch (_: Throwable) {
        -1L
    }
}

/**
 * Transforms [CharArray] to a [CharArray] filled with '*' character with same size.
 *
 * ```
 * val name: String = "React Native"
 * val maskedChars: CharArray = name.toCharArray().maskChars()
 * ```
 * maskedChars is same size as name but each character is '*',
 * so an output of maskedChars would be "************".
 *
 */
internal fun CharArray.maskChars(): CharArray =
    CharArray(this.size) {
        '*'
    }
