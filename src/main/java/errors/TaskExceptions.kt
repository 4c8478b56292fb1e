/*
 * Turns an unsuccessful Task into an exception, using a cancellation exception when the task holds
 * none.
 */
package errors

import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException

object TaskExceptions {
    /** Why [task] did not succeed. */
    fun failureOf(task: Task<*>): Exception = task.exception ?: CancellationException("Task was canceled")
}
