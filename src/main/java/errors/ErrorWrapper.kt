/*
 * Turns any throwable into the three-item error list sent back as a reply.
 */
package errors

import android.util.Log
import webview.FlutterError

object ErrorWrapper {
    /** An error reply: [code, message, details]. */
    fun wrapThrowable(t: Throwable): List<Any?> =
        if (t is FlutterError) {
            listOf(t.code, t.message, t.details)
        } else {
            // For example, an IllegalArgumentException gives "IllegalArgumentException", its
            // toString text, and its cause plus stack trace as details.
            listOf(t.javaClass.simpleName, t.toString(), "Cause: ${t.cause}, Stacktrace: ${Log.getStackTraceString(t)}")
        }
}
