/*
 * Maps one argument of any type to a listenable future result.
 */
package functions

import results.ListenableResult

fun interface ProgressCallback {
    fun apply(arg: Any?): ListenableResult<*>
}
