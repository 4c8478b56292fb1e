/*
 * Resolves platform information from a service locator and never returns null.
 */
package components

import session.ServiceLocator

fun interface Interceptor {
    fun resolvePlatformInfo(container: ServiceLocator): Any
}
