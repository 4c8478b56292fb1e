/*
 * Runs one step of a started task, chosen by kind: it either runs a held flash action, starts
 * focus and metering, applies a zoom, or initialises a renderer. Every branch completes the task
 * context, so the future waiting on it finishes.
 */
package camera

import concurrent.TaskContext
import image.FocusRequest
import image.RendererSpec
import processing.RendererHost
import renderer.GlRenderer
import session.FocusController
import zoom.Callback
import java.util.concurrent.atomic.AtomicReference

/**
 * One step of a started task; [kind] picks it and what [first], [second] and [third] are. Each
 * step completes its task context.
 */
class TaskRunnable(val first: Any, val second: Any, val third: Any, val kind: Int = 0) : Runnable {
    override fun run() {
        // With the default kind of 0, the renderer branch runs.
        when (kind) {
            // On-screen flash start: second holds the flash.
            17 -> {
                ((second as AtomicReference<*>).get() as Runnable?)?.run()
                (third as TaskContext).set(null)
            }

            // Kind 18 completes with the focus result, for example false for a request with no
            // points, and kind 19 completes with the zoom applied.
            18 -> (second as TaskContext).set((first as FocusController).startFocusAndMetering(third as FocusRequest))

            19 -> (second as TaskContext).set((third as Callback).applyZoom())

            // Initialises the renderer, or the host's renderer, with the spec.
            else -> {
                // The first argument may be a host or a bare renderer, and either way one renderer
                // is initialised.
                val renderer = if (first is RendererHost) first.renderer else first as GlRenderer
                renderer.init(second as RendererSpec)
                (third as TaskContext).set(null)
            }
        }
    }
}
