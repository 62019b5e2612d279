/*
 * Builds the failed Result handed to a callback; only code, message and details go into the
 * FlutterError.
 */
package app.bridge

import webview.FlutterError

object ChannelErrors {
    /** The failure reported to a callback when a channel gives no usable reply. */
    fun <T> createError(
        channelName: String,
        parameterName: String,
        code: String,
        message: String,
        details: Any?,
    ): Result<T> = Result.failure(FlutterError(code, message, details))
}
