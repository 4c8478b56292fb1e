/*
 * Holds a pending completer and a surface close completer. Also gives a task that closes an audio
 * source and then completes its future, and a host that hands work to its renderer.
 */
package processing

import audio.AudioSourceHolder
import futures.ResultHolder
import renderer.GlRenderer
import session.ExecutionPolicy

class PendingFuture {
    var completer: ResultHolder? = null
}

class SurfaceOutput {
    var closeCompleter: ResultHolder? = null
}

/** Releases the audio source of [holder], then completes [future]. */
class ReleaseTask(val kind: Int, val holder: AudioSourceHolder, val future: ResultHolder) : Runnable {
    override fun run() {
        holder.source?.close()
        // Clearing the source means a second run skips close but still completes the future.
        holder.source = null
        future.set(null)
    }
}

/** Runs work on its renderer's GL thread. */
class RendererHost(val renderer: GlRenderer) {
    fun submit(runnable: Runnable, policy: ExecutionPolicy) = renderer.submit(runnable, policy)
}
