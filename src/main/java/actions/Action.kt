/*
 * A callback that takes one result of any type and returns nothing.
 */
package actions

fun interface Action {
    fun invoke(result: Any?)
}
