/*
 * MainActivity hands the event to Activity's own handling when handled is false.
 */
package keyevent

/** Completes a key event with whether the Dart side handled it. */
fun interface KeyEventCallback {
    fun handle(handled: Boolean)
}
