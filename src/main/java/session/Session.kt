/*
 * A camera session's scheduler, a capture session, an execution priority, and lookup of objects by
 * class.
 */
package session

import java.util.concurrent.ScheduledExecutorService

class CameraSession(val scheduler: ScheduledExecutorService)

class CaptureSession

class ExecutionPolicy(val priority: Int)

fun interface ServiceLocator {
    fun get(type: Class<*>): Any?
}
