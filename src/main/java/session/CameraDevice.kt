// Stand-ins for the camera device, which is not here: focus meters at once, and a session opens
// at once.
package session

import futures.ImmediateFutures
import image.FocusRequest
import listenable.ListenableResult
import java.util.concurrent.Executor

/**
 * Focus on an empty point list gives false, and any point gives true.
 */
class FocusController(val executor: Executor) {
    /** Focus succeeds when the request has metering points. */
    fun startFocusAndMetering(request: FocusRequest): Boolean = request.points.isNotEmpty()
}

class SessionOpener {
    var session: CaptureSession? = null
        private set

    fun reset() {
        session = null
    }

    /**
     * The new session is recorded before the already-completed future is returned. reset clears
     * it, so session is null until the next open.
     */
    fun openSession(): ListenableResult = ImmediateFutures.immediate(CaptureSession().also { session = it })
}
