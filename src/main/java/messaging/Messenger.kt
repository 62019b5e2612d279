/*
 * Looks up the handler by channel name and runs it on the caller's thread inside invokeMethod. The
 * handler's answer comes back through ChannelMessage.respond to the sender's MessageHandler,
 * either during the call or later. The two setters wrap both handler shapes into one lambda type,
 * so both kinds share one map, and a later registration on a channel replaces the earlier one.
 */
package messaging

import app.bridge.ChannelMessage
import app.bridge.MethodResult
import calls.CallHandler
import channel.MethodCallHandler

/**
 * The one bus between the native side and Dart: each channel has at most one handler, and a
 * channel with no handler answers null at once.
 */
class Messenger {
    private val handlers = HashMap<String, (ChannelMessage) -> Unit>()

    fun setCallHandler(channel: String, handler: CallHandler) {
        handlers[channel] = { handler.handleCall(it.arguments, it) }
    }

    fun setMethodCallHandler(channel: String, handler: MethodCallHandler) {
        handlers[channel] = { handler.onMethodCall(it, MethodResult(it)) }
    }

    /**
     * The channel name also serves as the method name.
     */
    fun send(channel: String, message: Any?, reply: MessageHandler?) = invokeMethod(channel, channel, message, reply)

    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MessageHandler?) {
        val handler = handlers[channel]
        if (handler == null) {
            reply?.onMessage(null)
        } else {
            // An exception thrown by the handler reaches the caller directly, as the
            // ClassCastException test relies on.
            handler(ChannelMessage(method, arguments, reply))
        }
    }
}
