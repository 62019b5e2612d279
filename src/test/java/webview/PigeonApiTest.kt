/*
 * Checks the channels PigeonApi registers by calling them as the Dart side would, and checks its
 * senders by installing fake Dart handlers on the same Messenger. Replies arrive synchronously, so
 * no looper idling is needed, and created instances are read back from the instance manager's
 * registry.
 */
package webview

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.WebStorage
import com.fallcsl03.match3.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * PigeonApi's own PREFIX is private, so the test declares it again.
 */
private const val PREFIX = "dev.flutter.pigeon.webview_flutter_android."

@RunWith(RobolectricTestRunner::class)
class PigeonApiTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pigeonApi = activity.pigeonApi
    private val registry = pigeonApi.instanceManager.registry

    /** Sends [message] on a pigeon channel as the Dart side does and returns the reply. */
    private fun send(channel: String, message: Any?): Any? {
        // Stays "no reply" if nothing answers.
        var reply: Any? = "no reply"
        activity.messenger.send(PREFIX + channel, message) { reply = it }
        return reply
    }

    @Test
    fun removeCallbackIsRegisteredUnderItsIdentifier() {
        // The message is [identifier], and the reply [null] is a success with no value.
        assertEquals(listOf(null), send("RemoveCallback.pigeon_defaultConstructor", listOf(1L)))
        assertSame(pigeonApi, (registry[1L] as RemoveCallback).pigeonApi)
    }

    @Test
    fun stringInstanceCallbackIsRegisteredWithItsPath() {
        assertEquals(listOf(null), send("StringInstanceCallback.pigeon_defaultConstructor", listOf(2L, "path")))
        assertEquals("path", (registry[2L] as StringInstanceCallback).pathIdentifier)
    }

    @Test
    fun sslErrorHasErrorAnswersForEachType() {
        val sslError = SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "c", "d"))
        assertEquals(listOf(true), send("SslError.hasError", listOf(sslError, SslErrorType.EXPIRED)))
        assertEquals(listOf(false), send("SslError.hasError", listOf(sslError, SslErrorType.UNTRUSTED)))
        // UNKNOWN gets an error reply of three items, the first being the exception's simple class
        // name.
        val error = send("SslError.hasError", listOf(sslError, SslErrorType.UNKNOWN)) as List<*>
        assertEquals(listOf("IllegalArgumentException", 3), listOf(error[0], error.size))
    }

    @Test
    fun webStorageInstanceIsRegistered() {
        // The message is [identifier], and the handler stores a WebStorage instance under it.
        assertEquals(listOf(null), send("WebStorage.instance", listOf(3L)))
        assertTrue(registry[3L] is WebStorage)
    }

    @Test
    fun aDartErrorReachesTheCallbackAsAFlutterError() {
        activity.messenger.setCallHandler(PREFIX + "WebView.onScrollChanged") { _, reply ->
            reply.respond(listOf("code", "message", "details"))
        }
        var result: Result<Unit>? = null
        pigeonApi.onScrollChanged(listOf(1L)) { result = it }
        // The callback has already run when onScrollChanged returns, because the fake handler
        // answers synchronously.
        val error = result!!.exceptionOrNull() as FlutterError
        assertEquals(listOf("code", "message", "details"), listOf(error.code, error.message, error.details))
    }

    @Test
    fun eachSenderReportsAChannelErrorWhenNobodyAnswersAndSuccessWhenDartDoes() {
        val senders = mapOf<String, ((Result<Unit>) -> Unit) -> Unit>(
            "PigeonInternalInstanceManager.removeStrongReference" to { pigeonApi.removeStrongReference(1L, it) },
            "WebView.onScrollChanged" to { pigeonApi.onScrollChanged(listOf(1L), it) },
            "WebViewClient.onReceivedRequestErrorCompat" to { pigeonApi.onReceivedRequestErrorCompat(listOf(1L), it) },
            "WebViewClient.onReceivedRequestError" to { pigeonApi.onReceivedRequestError(listOf(1L), it) },
        )
        // Each sender runs first with no handler on its channel, then with a fake handler that
        // records the message and answers [null].
        for ((channel, sender) in senders) {
            var result: Result<Unit>? = null
            sender { result = it }
            // With nobody listening, Messenger replies null at once, and the callback receives a
            // channel-error failure that names the full channel.
            val error = result!!.exceptionOrNull() as FlutterError
            assertEquals("channel-error", error.code)
            assertEquals("Unable to establish connection on channel: '$PREFIX$channel'.", error.message)

            var sent: Any? = null
            activity.messenger.setCallHandler(PREFIX + channel) { message, reply ->
                sent = message
                reply.respond(listOf(null))
            }
            sender { result = it }
            // Every sender puts [1L] on the channel: removeStrongReference wraps its identifier,
            // while the others pass their list unchanged.
            assertEquals(listOf(1L), sent)
            assertTrue(result.isSuccess)
        }
    }
}
