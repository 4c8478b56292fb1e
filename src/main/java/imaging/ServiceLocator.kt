/*
 * Marks the current request finished, then completes it with the image. With no current request,
 * it does nothing.
 */
package imaging

import capture.ActiveRequest
import core.ImageProxy

/** Hands each acquired image to the current capture request. */
class ServiceLocator(var currentRequest: ActiveRequest?) {
    fun process(image: ImageProxy) {
        val holder = currentRequest?.holder ?: return
        holder.finish()
        holder.completer.set(image)
    }
}
