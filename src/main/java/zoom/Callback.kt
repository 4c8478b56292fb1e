/*
 * Applies a zoom and gives the zoom applied, which may be null.
 */
package zoom

/** Applies a zoom; gives the zoom applied. */
fun interface Callback {
    fun applyZoom(): Any?
}
