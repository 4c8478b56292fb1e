package retry

object RetryableCodes {
    /** Network and internal errors, which may pass on a later try. */
    val codes = setOf(7, 8)
}
