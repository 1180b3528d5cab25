package network

/**
 * One query parameter; a name may appear more than once in a request.
 */
data class QueryParam(
    val name: String,
    val value: String
)
