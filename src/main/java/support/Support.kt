/*
 * Provides method calls with named arguments and a reply function, a main-thread check,
 * high-priority and direct executors, and conversion of sign-in requests to option maps.
 */
package support

import android.os.Looper
import auth.SignInRequest
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/** A call by [method] name with named arguments; [reply] answers it. */
class MethodCall(
    val method: String,
    private val arguments: Map<String, Any?> = emptyMap(),
    private val onReply: (Any?) -> Unit = {},
) {
    // A missing argument gives null, as does an argument present with a null value.
    fun argument(name: String): Any? = arguments[name]

    fun reply(value: Any?) = onReply(value)
}

object Tracer {
    /** Camera state is touched on the main thread only. */
    fun check() {
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }
}

object Executors {
    /**
     * One daemon thread at maximum priority runs all high-priority work in order. It is created at
     * the first task and kept for the life of the process.
     */
    private val highPriority = java.util.concurrent.Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "HighPriority").also {
            it.priority = Thread.MAX_PRIORITY
            it.isDaemon = true
        }
    }

    fun highPriority(): Executor = highPriority

    /**
     * Runs each task at once on the calling thread.
     */
    fun direct() = Executor { it.run() }
}

object ExecutorProvider {
    fun executor(): Executor = ForkJoinPool.commonPool()
}

object TaskConverter {
    /** The request's options, as the sign-in flow hands them on. */
    fun convert(request: SignInRequest): Map<String, Any?>? = request.options.toMap()
}
