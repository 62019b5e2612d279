/*
 * Building it registers four handlers on the given Messenger, so a second PigeonApi on the same
 * Messenger would replace the first one's handlers. Those handlers act on this object, and per the
 * tests the instances they create land in instanceManager's registry under the identifier Dart
 * sent. Each sender posts its list to PREFIX plus the class and method name, and hands
 * ChannelHandler the caller's Result callback together with a kind. When nothing handles that
 * channel, the reply is null and arrives before send returns.
 */
package webview

import app.bridge.ChannelHandler
import messaging.Messenger

/**
 * The webview channels: answers the Dart side's calls through ChannelHandler and sends the
 * native side's calls to Dart, whose replies reach the caller's callback.
 */
class PigeonApi(private val messenger: Messenger) {
    val instanceManager = InstanceManager()

    // Kinds 6 and 1 are not listed in ChannelHandler, so its else branches answer them.
    init {
        messenger.setCallHandler(PREFIX + "RemoveCallback.pigeon_defaultConstructor", ChannelHandler(this, ChannelHandler.KIND_INSTANCE_MANAGER_REMOVE_CALLBACK))
        messenger.setCallHandler(PREFIX + "StringInstanceCallback.pigeon_defaultConstructor", ChannelHandler(this, ChannelHandler.KIND_INSTANCE_MANAGER_STRING_INSTANCE))
        messenger.setCallHandler(PREFIX + "SslError.hasError", ChannelHandler(this, ChannelHandler.KIND_SSL_ERROR_HAS_ERROR))
        messenger.setCallHandler(PREFIX + "WebStorage.instance", ChannelHandler(this, 6))
    }

    /**
     * Wraps the identifier in a one-element list, unlike the other senders, which pass their
     * message list unchanged.
     */
    fun removeStrongReference(identifier: Long, callback: (Result<Unit>) -> Unit) =
        messenger.send(PREFIX + "PigeonInternalInstanceManager.removeStrongReference", listOf(identifier), ChannelHandler(callback, ChannelHandler.KIND_REMOVE_STRONG_REFERENCE))

    fun onScrollChanged(message: List<Any?>, callback: (Result<Unit>) -> Unit) =
        messenger.send(PREFIX + "WebView.onScrollChanged", message, ChannelHandler(callback, ChannelHandler.KIND_WEBVIEW_FLUTTER_API))

    fun onReceivedRequestErrorCompat(message: List<Any?>, callback: (Result<Unit>) -> Unit) =
        messenger.send(PREFIX + "WebViewClient.onReceivedRequestErrorCompat", message, ChannelHandler(callback, ChannelHandler.KIND_WEBVIEW_CLIENT_FLUTTER_API))

    fun onReceivedRequestError(message: List<Any?>, callback: (Result<Unit>) -> Unit) =
        messenger.send(PREFIX + "WebViewClient.onReceivedRequestError", message, ChannelHandler(callback, 1))

    class InstanceManager {
        val registry = Registry()
    }

    /** Instances known to both sides, by identifier. */
    class Registry {
        private val instances = HashMap<Long, Any>()

        /**
         * A second update with the same identifier replaces the first instance.
         */
        fun update(identifier: Long, instance: Any) {
            instances[identifier] = instance
        }

        /**
         * An unknown identifier gives null.
         */
        operator fun get(identifier: Long): Any? = instances[identifier]
    }

    private companion object {
        const val PREFIX = "dev.flutter.pigeon.webview_flutter_android."
    }
}
