/*
 * Messenger.setCallHandler passes it the call's arguments, plus the call itself for answering.
 */
package calls

import app.bridge.ChannelMessage

/** Handles a message sent on a channel and answers it through [reply]. */
fun interface CallHandler {
    fun handleCall(message: Any?, reply: ChannelMessage)
}
