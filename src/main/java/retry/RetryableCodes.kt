/*
 * A fixed set of common status codes that callers may retry on.
 */
package retry

import com.google.android.gms.common.api.CommonStatusCodes

object RetryableCodes {
    /** Network and internal errors, which may pass on a later try. */
    val codes = setOf(CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.INTERNAL_ERROR)
}
