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
 * One step of a started task; [kind] picks it and what [a], [b] and [c] are. Each step completes
 * its task context.
 */
class TaskRunnable(val a: Any, val b: Any, val c: Any, val kind: Int = 0) : Runnable {
    override fun run() {
        when (kind) {
            // On-screen flash start: b holds the flash.
            17 -> {
                ((b as AtomicReference<*>).get() as Runnable?)?.run()
                (c as TaskContext).set(null)
            }

            18 -> (b as TaskContext).set((a as FocusController).startFocusAndMetering(c as FocusRequest))

            19 -> (b as TaskContext).set((c as Callback).applyZoom())

            // Initialises the renderer, or the host's renderer, with the spec.
            else -> {
                val renderer = if (a is RendererHost) a.renderer else a as GlRenderer
                renderer.init(b as RendererSpec)
                (c as TaskContext).set(null)
            }
        }
    }
}
