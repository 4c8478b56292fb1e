/*
 * Callbacks that take a credential flow's success result, and a runnable that either reports a
 * camera error or completes a completer with a fetched capture.
 */
package app.channel

import capture.RequestQueue
import core.CameraError
import fetch.ImageCaptureHolder
import futures.ResultHolder

/** Credential callbacks: each gets the success result of its flow. */
fun interface ClientCallback {
    fun invoke(result: Any?)
}

fun interface RequestCallback {
    fun invoke(result: Any?)
}

fun interface SignInCallback {
    fun invoke(result: Any?)
}

/**
 * Kind 7 reports the error [value] to the caller of the queue [target]; any other kind completes
 * the completer [value] with what the ImageCaptureHolder [target] fetches.
 */
class Job(val kind: Int, val target: Any, val value: Any) : Runnable {
    override fun run() {
        when (kind) {
            // Every kind but 7 takes the fetch branch, so a target or value of the wrong type
            // throws ClassCastException.
            7 -> (target as RequestQueue).caller(value as CameraError)
            else -> (value as ResultHolder).set((target as ImageCaptureHolder).fetch())
        }
    }
}
