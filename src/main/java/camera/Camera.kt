/*
 * Defines option maps, config holders, closable surfaces and a video stream session that tells
 * every registered listener of each update. A stream-update listener and a FrameReleaser share one
 * AtomicBoolean: whichever sets it first acts, so the listener's future is completed at most once
 * and the listener leaves the session either way.
 */
package camera

import core.ImageProxy
import futures.ResultHolder
import shared.CoreHolder
import video.StreamUpdateListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

fun interface CallbackInput {
    fun acquireLatestImage(): ImageProxy?
}

/** Told that an image is ready on [input]. */
fun interface ResultCallback {
    fun forward(input: CallbackInput)
}

/** Option values by key. */
class Options : HashMap<String, Any?>() {
    /**
     * HashMap.getOrDefault gives the default only for an absent key, so a key stored with null
     * gives null.
     */
    fun retrieve(key: String, default: Any?): Any? = getOrDefault(key, default)
}

class CameraConfig(val options: Options) {
    companion object {
        const val OPTION_QUALITY = "camera.jpegQuality"
        const val OPTION_ROTATION = "camera.rotation"
    }
}

class ConfigHolder(val options: Options)

class CameraRepo {
    val lock = Any()
    var deinitCompleter: ResultHolder? = null
}

class CaptureProcessor(val holder: CoreHolder)

open class DeferredSurface {
    /**
     * Once closed, a surface stays closed, because only close can set the flag.
     */
    var closed = false
        private set

    fun close() {
        closed = true
    }
}

class SessionSurface : DeferredSurface()

class SurfaceClosedException(message: String, val surface: DeferredSurface) : Exception(message)

/** A video session: its config, and the listeners told of each stream update. */
class StreamSession(val config: ConfigHolder) {
    val listeners = CopyOnWriteArrayList<StreamUpdateListener>()

    fun register(listener: StreamUpdateListener) {
        listeners.add(listener)
    }

    /**
     * The copy-on-write list iterates over a snapshot, so a listener can remove itself during
     * update without disturbing the loop.
     */
    fun update(state: Any?) = listeners.forEach { it.onUpdate(state) }
}

class VideoBinding(val session: StreamSession)

/**
 * Runs when the stream-update future is done. If no stream update completed it, the listener is
 * taken off the session, so a later update cannot complete it.
 */
class FrameReleaser(
    val flag: AtomicBoolean,
    val binding: VideoBinding,
    val listener: StreamUpdateListener,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (flag.compareAndSet(false, true)) {
            binding.session.listeners.remove(listener)
        }
    }
}
