/*
 * A function from one argument of any type to a result of any type, either of which may be null.
 */
package async

fun interface Supplier {
    fun get(arg: Any?): Any?
}
