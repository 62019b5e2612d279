/*
 * Messenger calls it at once when the channel has no handler.
 */
package messaging

/** Receives a reply: a list for an answer, null when nobody answered. */
fun interface MessageHandler {
    fun onMessage(message: Any?)
}
