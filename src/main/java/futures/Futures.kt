/*
 * Wraps a listenable future in a single-use completer. Also gives futures that are already
 * completed or already failed, a pass-through wrapper, and a task that completes its context after
 * a delay on a scheduled executor.
 */
package futures

import concurrent.Scheduler
import concurrent.TaskContext
import listenable.ListenableResult
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Completes [future] once, with a value or an error. */
class ResultHolder {
    val future = results.ListenableResult<Any?>()

    /**
     * complete returns false and changes nothing once the future is done, so only the first set or
     * setException counts.
     */
    fun set(value: Any?) = future.complete(value)

    fun setException(error: Throwable) = future.completeExceptionally(error)

    fun addListener(listener: Runnable, executor: Executor) = future.addListener(listener, executor)
}

/** Attaches a completer; gives its label. */
fun interface Listener {
    fun onFutureComplete(future: ResultHolder): Any?
}

fun interface Supplier {
    fun apply(input: Any?): ListenableResult
}

class FailedFuture(error: Throwable, val kind: Int) : results.ListenableResult<Any?>() {
    init {
        completeExceptionally(error)
    }
}

object ImmediateFutures {
    fun wrap(future: ListenableResult): ListenableResult = future

    fun immediate(value: Any?): ListenableResult = results.ListenableResult<Any?>().apply { complete(value) }
}

/** Completes its task with what [scheduler] gives, [timeoutMillis] after it starts. */
class DelayedCallable(
    val scheduler: Scheduler,
    val executor: ScheduledExecutorService,
    val timeoutMillis: Long,
    val kind: Int,
) : concurrent.Listener {
    override fun startTask(taskContext: TaskContext): Any {
        // The context completes only after the delay, on the executor's thread, and the label is
        // returned at once.
        executor.schedule({ taskContext.set(scheduler.call()) }, timeoutMillis, TimeUnit.MILLISECONDS)
        return "DelayedCallable"
    }
}
