/*
 * A success reply is the value alone in a one-element list, and a failure is a Kotlin Result.
 */
package replies

object Replies {
    /** A successful reply: the value alone in a list. */
    fun wrap(value: Any?): List<Any?> = listOf(value)
}

object Failures {
    fun create(error: Throwable): Result<Any?> = Result.failure(error)
}
