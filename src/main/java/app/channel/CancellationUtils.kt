/*
 * Holds two stateless checks: whether a cancellation signal has fired, logging when it is canceled
 * or missing, and whether a request contains any Marker part.
 */
package app.channel

import android.os.CancellationSignal
import android.util.Log

import credentials.Request

import options.Marker

object CancellationUtils {
    fun isCanceled(signal: CancellationSignal?): Boolean {
        if (signal != null) {
            if (signal.isCanceled) {
                Log.i("PlayServicesImpl", "the flow has been canceled")
                return true
            }
        } else {
            Log.i("PlayServicesImpl", "No cancellationSignal found")
        }
        // A null signal counts as not canceled.
        return false
    }

    fun hasVideoSource(request: Request): Boolean {
        for (part in request.parts) {
            if (part is Marker) {
                return true
            }
        }

        return false
    }
}
