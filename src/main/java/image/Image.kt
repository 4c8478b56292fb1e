/*
 * Holds focus points, a YUV capability check and request flag, a format-change listener, and a
 * renderer's init spec.
 */
package image

/** The metering points to focus on. */
class FocusRequest(val points: List<Any>)

class ImageConfig(val capabilities: Capabilities) {
    fun interface Capabilities {
        fun supportsYuv(): Boolean
    }
}

class ImageInfo(val yuvRequested: Boolean)

fun interface ImageListener {
    fun updateFormat(info: ImageInfo)
}

/** What a renderer is initialised with. */
class RendererSpec
