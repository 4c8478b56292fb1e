/*
 * A listener starts a task that completes the given completer, and a scheduler produces a value on
 * call.
 */
package concurrent

/** The completer a started task completes. */
typealias TaskContext = futures.ResultHolder

/** Starts a task that completes [taskContext]; gives the task's label. */
fun interface Listener {
    fun startTask(taskContext: TaskContext): Any
}

fun interface Scheduler {
    fun call(): Any?
}
