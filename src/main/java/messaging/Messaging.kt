/*
 * Types for handling messages and method calls: answering a message through a call's reply,
 * getting a reply, and dispatching a call with its result.
 */
package messaging

import bridge.MethodResult
import support.MethodCall

/** Answers a message; the answer goes back through [MethodCall.reply]. */
fun interface Completable {
    fun handleMessage(message: Any?, call: MethodCall)
}

fun interface ResultListener {
    fun onMessageReply(o: Any?)
}

fun interface Dispatcher {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
