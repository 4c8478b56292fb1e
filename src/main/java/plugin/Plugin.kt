/*
 * Turns a finished Task into a Result for a continuation. On success the Result holds the value,
 * or Unit when only completion matters; otherwise it holds the failure.
 */
package plugin

import com.google.android.gms.tasks.Task
import errors.TaskExceptions
import result.Result

fun interface Continuation {
    fun invoke(result: Result)
}

class TaskHandler {
    companion object {
        /** Hands on the task's value, or its failure. */
        fun forwardResult(task: Task<*>, target: Continuation) {
            // result is read only after isSuccessful, since Task.getResult throws for a failed
            // task.
            target.invoke(Result(if (task.isSuccessful) task.result else TaskExceptions.failureOf(task)))
        }

        /** Hands on that the task completed, or its failure. */
        fun forwardCompletion(task: Task<*>, target: Continuation) {
            target.invoke(Result(if (task.isSuccessful) Unit else TaskExceptions.failureOf(task)))
        }
    }
}
