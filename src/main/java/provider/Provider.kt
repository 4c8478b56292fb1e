/*
 * Looks up an object by its numeric identifier and may give null.
 */
package provider

fun interface Provider {
    fun lookup(id: Long): Any?
}
