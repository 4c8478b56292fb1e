/*
 * A session's active flag, which can change after creation.
 */
package state

class SessionState(var active: Boolean)
