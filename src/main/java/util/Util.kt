/*
 * Creates futures through task-starting listeners, and logs debug messages.
 */
package util

import android.util.Log
import concurrent.Listener
import concurrent.TaskContext
import listenable.ListenableResult

object Futures {
    /** Hands a new completer to [resolver] and gives its future. */
    fun getFuture(resolver: Listener): ListenableResult {
        val completer = TaskContext()
        // The task's label is dropped, and a task that completes at once makes the returned future
        // already done.
        resolver.startTask(completer)
        return completer.future
    }
}

object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
