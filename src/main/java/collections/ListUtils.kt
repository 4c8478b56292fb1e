/*
 * Copies an array into a new read-only list, keeping its order and nulls.
 */
package collections

object ListUtils {
    fun fromArray(values: Array<Any?>): List<Any?> = values.toList()
}
