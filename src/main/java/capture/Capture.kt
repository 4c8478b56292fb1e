/*
 * Ties a capture request to its queue. The holder records whether the request was aborted or
 * finished, owns the completer that gets its image or error, and can send the queue again through
 * its dispatcher.
 */
package capture

import futures.ResultHolder
import java.util.concurrent.Executor

/** Capture requests waiting their turn; [caller] is told of an error that ends them. */
class RequestQueue(var retries: Int, val executor: Executor, val caller: (Exception) -> Unit)

class RequestHolder(val queue: RequestQueue, val dispatcher: Dispatcher) {
    var aborted = false
    var finished = false
        private set
    val completer = ResultHolder()

    fun finish() {
        finished = true
    }

    /** Sends a queue's requests again. */
    fun interface Dispatcher {
        fun retry(queue: RequestQueue)
    }
}

class ActiveRequest(val id: Int, val holder: RequestHolder)
