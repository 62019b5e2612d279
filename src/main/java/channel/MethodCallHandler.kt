/*
 * Messenger.setMethodCallHandler passes it the whole call, plus a MethodResult that wraps that
 * call.
 */
package channel

import app.bridge.ChannelMessage
import app.bridge.MethodResult

/** Handles a method call on a channel and answers it through [result]. */
fun interface MethodCallHandler {
    fun onMethodCall(call: ChannelMessage, result: MethodResult)
}
