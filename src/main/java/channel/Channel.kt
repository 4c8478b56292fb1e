/*
 * Callback types for completing with a handler and for getting a call's reply.
 */
package channel

import plugin.Continuation

fun interface Completer {
    fun complete(handler: CompletionHandler)
}

interface CompletionHandler

/** Gets the reply to a call as a result. */
fun interface ReplyCallback : Continuation
