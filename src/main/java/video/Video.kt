/*
 * A listener that completes its future with the first stream update and removes itself from the
 * session. Later updates, and a FrameReleaser that shares its flag, then do nothing.
 */
package video

import camera.VideoBinding
import futures.ResultHolder
import java.util.concurrent.atomic.AtomicBoolean

/** Completes [future] with the first stream update, then leaves the session. */
class StreamUpdateListener(val flag: AtomicBoolean, val future: ResultHolder, val binding: VideoBinding) {
    fun onUpdate(update: Any?) {
        if (flag.compareAndSet(false, true)) {
            binding.session.listeners.remove(this)
            future.set(update)
        }
    }
}

class ContextHolder
