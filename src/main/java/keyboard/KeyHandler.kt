/*
 * Receives whether a key event was handled.
 */
package keyboard

fun interface KeyHandler {
    fun onKeyEventHandled(handled: Boolean)
}
