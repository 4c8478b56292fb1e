/*
 * A camera error with a code and cause, an image, and a core whose capture holds a renderer.
 */
package core

import renderer.GlRenderer

class CameraError(val code: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageProxy

class CameraCore(val imageCapture: ImageCapture?) {
    class ImageCapture(val renderer: GlRenderer)
}
