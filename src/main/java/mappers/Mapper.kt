/*
 * Both the input and the result may be null.
 */
package mappers

/** Maps a value to the future of its result. */
fun interface Mapper {
    fun invoke(value: Any?): Any?
}
