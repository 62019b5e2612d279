/*
 * Success wraps the value in a one-element list, so success(null) sends [null], which differs from
 * notImplemented's bare null.
 */
package app.bridge

/** Answers a method call: [value] on success, null when the method is not implemented. */
class MethodResult(private val call: ChannelMessage) {
    fun success(value: Any?) = call.respond(listOf(value))

    fun notImplemented() = call.respond(null)
}
