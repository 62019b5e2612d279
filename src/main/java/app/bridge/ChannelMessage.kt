/*
 * Carries a call to its handler together with the sender's reply callback, so the handler can
 * answer now or later.
 */
package app.bridge

import messaging.MessageHandler

/** A message or method call on a channel; [respond] hands the answer to [reply]. */
class ChannelMessage(
    val method: String,
    val arguments: Any?,
    private val reply: MessageHandler?,
) {
    fun respond(message: Any?) {
        // A null reply drops the answer; each call to respond passes its message on again.
        reply?.onMessage(message)
    }
}
