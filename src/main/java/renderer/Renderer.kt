// Stand-in for the GL renderer, which needs a GPU: it keeps the renderer's state and runs the
// submitted work on its own GL thread, but draws nothing.
package renderer

import concurrent.Listener
import concurrent.TaskContext
import gl.Quality
import image.RendererSpec
import session.ExecutionPolicy
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class GlRenderer {
    val state = State()
    /**
     * All submitted work runs in submission order on one thread, so no two work items overlap.
     */
    private val glExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "GLThread").also {
            it.isDaemon = true
            // The thread is recorded in state when the executor makes it, at the first submit, and
            // as a daemon it won't keep the JVM running.
            state.glThread = it
        }
    }

    fun submit(runnable: Runnable, policy: ExecutionPolicy) = glExecutor.execute(runnable)

    fun init(spec: RendererSpec) {
        state.currentConfig = spec
        // The config is written before the flag, so a thread that sees initialized as true through
        // the atomic also sees the config.
        state.initialized.set(true)
    }

    /** A picture of the current frame. */
    fun snapshot(quality: Int, rotation: Int) = Snapshot(state.currentConfig, quality, rotation)

    class State {
        val initialized = AtomicBoolean(false)
        var glThread: Thread? = null
        var inputFormat: Quality? = null
        var currentConfig: Any? = null
        val appliedFormats = ArrayList<Pair<Quality?, Any?>>()

        fun applyFormat(config: Any?) {
            // Each call records the current input format, even a null one, next to the config, in
            // call order.
            appliedFormats.add(inputFormat to config)
        }
    }

    data class Snapshot(val config: Any?, val quality: Int, val rotation: Int)
}

/** Takes a picture through [renderer] on its GL thread. */
class PictureTask(val renderer: GlRenderer, val quality: Int, val rotation: Int) : Listener {
    override fun startTask(taskContext: TaskContext): Any {
        // The snapshot is taken on the GL thread after any work submitted earlier, while the label
        // is returned at once.
        renderer.submit({ taskContext.set(renderer.snapshot(quality, rotation)) }, ExecutionPolicy(0))
        return "takePicture"
    }
}
