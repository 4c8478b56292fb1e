/*
 * A callback that takes one result of any type and returns nothing.
 */
package handlers

fun interface Handler {
    fun invoke(result: Any?)
}
