/*
 * Tracks the instances shared with the Dart side by identifier, and releases them. Releasing an
 * unknown identifier throws a missing-instance plug-in exception. A known identifier is removed
 * and handed to the reply callback, which closes the instance when it is AutoCloseable.
 */
package pigeon

/** An error for the Dart side: a code, a message and details. */
class PluginException(val code: String, val errorMessage: String?, val details: Any?) : Exception(errorMessage)

/** What this plug-in shares with the Dart side: its instances, and the failures reported to it. */
class Registrar {
    val instanceManager = InstanceManager()
    val failures = ArrayList<Pair<String, Throwable>>()
}

/** The instances that the Dart side holds, by identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any?>()

    fun release(id: Long, callback: ReplyCallback) {
        if (!instances.containsKey(id)) {
            throw PluginException("missing-instance", "No instance with identifier: $id", null)
        }
        // The instance is removed before onReleased runs, so its identifier is gone even if close
        // throws.
        callback.onReleased(instances.remove(id))
    }
}

/** Told of each instance released for [api]; one that holds resources is closed. */
class ReplyCallback(val api: PigeonApi) {
    fun onReleased(instance: Any?) {
        (instance as? AutoCloseable)?.close()
    }
}

class PigeonApi(val registrar: Registrar)

class ApiHolder(val registrar: Registrar)

class InstanceHolder(val owner: Registrar)

class Counter(val identifier: Long)
