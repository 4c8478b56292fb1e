/*
 * A credential request keeps its callback executor and error callback. The runnable hands one
 * exception to that callback on whatever thread runs it.
 */
package signin

import credentials.CredentialException
import java.util.concurrent.Executor

/** A credential request: the executor its caller is called back on, and the callback. */
class CredentialRequest(private val executor: Executor, val onError: (CredentialException) -> Unit) {
    fun executor(): Executor = executor
}

/** Delivers [exception] to [request]'s callback. */
class RequestRunnable(val request: CredentialRequest, val exception: CredentialException, val kind: Int) : Runnable {
    override fun run() = request.onError(exception)
}
