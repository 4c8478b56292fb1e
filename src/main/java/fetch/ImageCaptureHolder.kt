/*
 * A source of the current image capture, fetched on demand, which may give null.
 */
package fetch

/** Fetches the current image capture. */
fun interface ImageCaptureHolder {
    fun fetch(): Any?
}
