/*
 * Carries method-call answers back to the Dart side, and records errors against a registrar under
 * a type name, wrapping channel errors as plug-in exceptions first.
 */
package bridge

import pigeon.PluginException
import pigeon.Registrar

/** The Dart side's answer to one method call. */
interface MethodResult {
    fun success(result: Any?)
    fun notImplemented()
}

object TaskExceptions {
    /** Hands [error] to [owner] under [type]. */
    fun reportWithType(error: Throwable, type: String, owner: Registrar) {
        // Failures pile up in report order; nothing here removes them.
        owner.failures.add(type to error)
    }

    fun reportChannelError(code: String, message: String, details: Any?, type: String, owner: Registrar) {
        reportWithType(PluginException(code, message, details), type, owner)
    }
}
