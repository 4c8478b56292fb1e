/*
 * Adds a listener hook to CompletableFuture.
 */
package results

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A future completed once, with a value or an error. */
open class ListenableResult<T> : CompletableFuture<T>() {
    /** Runs [listener] on [executor] once this future is done. */
    fun addListener(listener: Runnable, executor: Executor) {
        // The listener runs on executor once the future succeeds, fails or is canceled, and the
        // value and error are ignored.
        whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}
