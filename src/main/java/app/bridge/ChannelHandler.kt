/*
 * Routes traffic from several unrelated platform channels through one class. The `kind` value
 * given at construction picks the behavior, and `target` is cast to whatever that behavior
 * expects. `onMessage` takes replies coming back from Dart: a key-event acknowledgement, or a
 * Pigeon reply list that is turned into a `Result` for a stored callback. `handleCall` answers
 * incoming Pigeon calls by registering or querying objects and always replies with a wrapped list.
 * `onMethodCall` answers named method calls against the activity held in `target`, and each
 * instance must be built with the target type its role casts to.
 */
package app.bridge

import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import calls.CallHandler
import channel.MethodCallHandler
import channel.TargetProvider
import channel.ViewMatcher
import com.appsflyer.AppsFlyerLib
import com.fallcsl03.match3.MainActivity
import errors.ErrorWrapper
import keyevent.KeyEventCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import messaging.MessageHandler
import org.json.JSONException
import org.json.JSONObject
import tasks.GetAppsFlyerDataTask
import tasks.GetGoogleAdIdTask
import views.Binding
import views.ViewHost
import webview.FlutterError
import webview.PigeonApi
import webview.RemoveCallback
import webview.SslErrorType
import webview.StringInstanceCallback
import java.util.Locale

/**
 * Handler shared by several channels: keeps a [target] and a [kind] tag, and the
 * message and call handlers dispatch on [kind].
 */
class ChannelHandler(
    val target: Any,
    val kind: Int,
) : TargetProvider, ViewMatcher, MessageHandler, MethodCallHandler, CallHandler {

    /**
     * The binding argument is ignored; every caller gets the same `target`, cast to `ViewHost`.
     */
    override fun getTarget(binding: Binding): ViewHost = target as ViewHost

    override fun isViewOfAnyType(view: View): Boolean {
        // Here `target` must be an array of classes. The result is true as soon as any class
        // accepts the view, and false for an empty array. For example, an array holding `TextView`
        // matches a `Button`, because `Button` extends `TextView`.
        val types = target as Array<Class<*>>
        for (type in types) {
            if (type.isInstance(view)) return true
        }
        return false
    }

    /**
     * The branch is chosen by `kind` alone, so the same message shape means different things on
     * different instances.
     */
    override fun onMessage(message: Any?) {
        when (kind) {
            KIND_KEY_EVENT -> {
                // Defaults to false when the message is null or its JSON lacks a readable boolean
                // `handled`, so the callback is still answered in those cases.
                var handled = false
                try {
                    if (message != null) {
                        handled = (message as JSONObject).getBoolean("handled")
                    }
                } catch (e: JSONException) {
                    // JSON errors are logged and swallowed; the stored default then reaches the
                    // callback below.
                    Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                }
                // The key event callback is held by another handler.
                ((target as ChannelHandler).target as KeyEventCallback).handle(handled)
            }
            // Decodes a Pigeon reply. A list with more than one element is an error made of code,
            // message and details; an empty or one-element list is success. Any non-list reply,
            // null included, means the channel could not be reached. For example, `listOf("c",
            // "m", null)` becomes a failure holding `FlutterError("c", "m", null)`.
            KIND_REMOVE_STRONG_REFERENCE -> {
                val callback = target as (Result<Unit>) -> Unit
                if (message is List<*>) {
                    if (message.size > 1) {
                        callback.invoke(
                            Result.failure(
                                FlutterError(
                                    message[0] as String,
                                    message[1] as String,
                                    message[2] as String?,
                                ),
                            ),
                        )
                    } else {
                        callback.invoke(Result.success(Unit))
                    }
                } else {
                    // The channel-error result names this branch's channel, so failures can be
                    // traced to the Dart API that did not answer.
                    callback.invoke(
                        ChannelErrors.createError(
                            "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                            "channelName",
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                }
            }
            // Decodes replies the same way as the previous branch; only the channel named in the
            // channel error differs.
            KIND_WEBVIEW_FLUTTER_API -> {
                val callback = target as (Result<Unit>) -> Unit
                if (message is List<*>) {
                    if (message.size > 1) {
                        callback.invoke(
                            Result.failure(
                                FlutterError(
                                    message[0] as String,
                                    message[1] as String,
                                    message[2] as String?,
                                ),
                            ),
                        )
                    } else {
                        callback.invoke(Result.success(Unit))
                    }
                } else {
                    callback.invoke(
                        ChannelErrors.createError(
                            "dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged",
                            "channelName",
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged'.",
                            "",
                        ),
                    )
                }
            }
            // Decoding again matches the earlier branches; the channel error names the compat
            // request-error channel.
            KIND_WEBVIEW_CLIENT_FLUTTER_API -> {
                val callback = target as (Result<Unit>) -> Unit
                if (message is List<*>) {
                    if (message.size > 1) {
                        callback.invoke(
                            Result.failure(
                                FlutterError(
                                    message[0] as String,
                                    message[1] as String,
                                    message[2] as String?,
                                ),
                            ),
                        )
                    } else {
                        callback.invoke(Result.success(Unit))
                    }
                } else {
                    callback.invoke(
                        ChannelErrors.createError(
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat",
                            "channelName",
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat'.",
                            "",
                        ),
                    )
                }
            }
            else -> {
                // Every kind other than 0, 2, 7 and 8 lands here and is reported against the plain
                // request-error channel.
                val callback = target as (Result<Unit>) -> Unit
                if (message is List<*>) {
                    if (message.size > 1) {
                        callback.invoke(
                            Result.failure(
                                FlutterError(
                                    message[0] as String,
                                    message[1] as String,
                                    message[2] as String?,
                                ),
                            ),
                        )
                    } else {
                        callback.invoke(Result.success(Unit))
                    }
                } else {
                    callback.invoke(
                        ChannelErrors.createError(
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                            "channelName",
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError'.",
                            "",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Each branch produces the reply list. Success wraps the value, or null, in a one-element
     * list, and a thrown error is turned into an error list by `ErrorWrapper.wrapThrowable`. The
     * exceptions inside `runCatching` therefore reach Dart as replies rather than propagating.
     */
    override fun handleCall(message: Any?, reply: ChannelMessage) {
        val wrapped: List<Any?> = when (kind) {
            KIND_INSTANCE_MANAGER_REMOVE_CALLBACK -> {
                val pigeonApi = target as PigeonApi
                // The first call argument is the Dart-side identifier, decoded as a `Long`.
                val identifierArg = (message as List<*>)[0] as Long
                runCatching {
                    // Stores a new `RemoveCallback` tied to this API under the identifier. If the
                    // update throws, the failure is wrapped into the reply.
                    pigeonApi.instanceManager.registry.update(identifierArg, RemoveCallback(pigeonApi))
                }.fold(
                    onSuccess = { listOf<Any?>(null) },
                    onFailure = { ErrorWrapper.wrapThrowable(it) },
                )
            }
            KIND_INSTANCE_MANAGER_STRING_INSTANCE -> {
                val pigeonApi = target as PigeonApi
                val args = message as List<*>
                val identifierArg = args[0] as Long
                // The second argument is a string passed into the created `StringInstanceCallback`
                // along with the API.
                val pathIdentifierArg = args[1] as String
                runCatching {
                    pigeonApi.instanceManager.registry.update(identifierArg, StringInstanceCallback(pathIdentifierArg, pigeonApi))
                }.fold(
                    onSuccess = { listOf<Any?>(null) },
                    onFailure = { ErrorWrapper.wrapThrowable(it) },
                )
            }
            KIND_SSL_ERROR_HAS_ERROR -> {
                val args = message as List<*>
                val pigeonInstanceArg = args[0] as SslError
                val typeArg = args[1] as SslErrorType
                // The mapping sits inside `runCatching`, so the `UNKNOWN` throw below becomes an
                // error reply instead of escaping the handler.
                runCatching {
                    // Maps the Dart-side error type to the platform SslError constant.
                    val nativeType = when (typeArg) {
                        SslErrorType.DATE_INVALID -> SslError.SSL_DATE_INVALID
                        SslErrorType.EXPIRED -> SslError.SSL_EXPIRED
                        SslErrorType.ID_MISMATCH -> SslError.SSL_IDMISMATCH
                        SslErrorType.INVALID -> SslError.SSL_INVALID
                        SslErrorType.NOT_YET_VALID -> SslError.SSL_NOTYETVALID
                        SslErrorType.UNTRUSTED -> SslError.SSL_UNTRUSTED
                        // `UNKNOWN` has no platform constant to ask about, so it is rejected
                        // rather than mapped.
                        SslErrorType.UNKNOWN -> throw IllegalArgumentException("$typeArg doesn't represent a native value.")
                    }
                    // For example, `EXPIRED` maps to `SslError.SSL_EXPIRED`, and the reply is
                    // `listOf(true)` when the certificate error carries that flag.
                    listOf<Any?>(pigeonInstanceArg.hasError(nativeType))
                }.fold(
                    onSuccess = { it },
                    onFailure = { ErrorWrapper.wrapThrowable(it) },
                )
            }
            else -> {
                // Any kind without its own branch registers the process-wide `WebStorage` instance
                // under the given identifier.
                val pigeonApi = target as PigeonApi
                val pigeonIdentifierArg = (message as List<*>)[0] as Long
                runCatching {
                    pigeonApi.instanceManager.registry.update(pigeonIdentifierArg, WebStorage.getInstance())
                }.fold(
                    onSuccess = { listOf<Any?>(null) },
                    onFailure = { ErrorWrapper.wrapThrowable(it) },
                )
            }
        }
        // The reply is sent exactly once, after whichever branch ran.
        reply.respond(wrapped)
    }

    override fun onMethodCall(call: ChannelMessage, result: MethodResult) {
        // `target` must be the activity here; it provides the context for the package manager,
        // intents and resources.
        val mainActivity = target as MainActivity
        when (call.method) {
            "setAppsFlyerCustomerUserId" -> {
                val arguments = call.arguments
                // Null arguments mean no id. A `Map` or `JSONObject` is read at key `userId`, and
                // any other argument type throws out of this method before a result is sent.
                val userIdValue: Any? = when (arguments) {
                    null -> null
                    is Map<*, *> -> arguments["userId"]
                    is JSONObject -> arguments.opt("userId")
                    else -> throw ClassCastException()
                }
                // A missing id skips the call but still reports success to Dart.
                val userId = userIdValue as String?
                if (userId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(userId)
                }
                result.success(null)
            }
            "getInstallerPackage" -> {
                // Stays null when the lookup throws, so Dart sees the same null for a failed
                // lookup as for an unknown installer.
                var pkg: String? = null
                try {
                    pkg = mainActivity.applicationContext.packageManager
                        .getInstallerPackageName(mainActivity.applicationContext.packageName)
                } catch (_: Exception) {
                }
                result.success(pkg)
            }
            "sendToHomeScreen" -> {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // The activity is started outside any task stack, so the home screen opens as its
                // own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mainActivity.startActivity(intent)
                // Success is reported right after `startActivity` returns, without waiting for the
                // home screen to appear.
                result.success(null)
            }
            "getAppsFlyerData" -> {
                // The task receives `result` and must complete it itself; this branch returns
                // without answering. It runs on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch(block = GetAppsFlyerDataTask(mainActivity, result))
            }
            "getGoogleAdId" -> {
                // Runs on the IO dispatcher so the lookup stays off the main thread; the task
                // again owns `result`.
                CoroutineScope(Dispatchers.IO).launch(block = GetGoogleAdIdTask(mainActivity, result))
            }
            "getSystemLocaleRFC5646" -> {
                // From API 24 on, the first entry of the configuration's locale list is used;
                // older versions expose only a single locale.
                val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mainActivity.resources.configuration.locales[0]
                } else {
                    mainActivity.resources.configuration.locale
                }
                // The reply is a BCP 47 tag such as `en-US`.
                result.success(locale.toLanguageTag())
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Values for `kind`. Any value not listed falls to the `else` branches: request-error reply
     * decoding in `onMessage` and `WebStorage` registration in `handleCall`.
     */
    companion object {
        const val KIND_KEY_EVENT = 0
        const val KIND_REMOVE_STRONG_REFERENCE = 2
        const val KIND_INSTANCE_MANAGER_REMOVE_CALLBACK = 3
        const val KIND_INSTANCE_MANAGER_STRING_INSTANCE = 4
        const val KIND_SSL_ERROR_HAS_ERROR = 5
        const val KIND_WEBVIEW_FLUTTER_API = 7
        const val KIND_WEBVIEW_CLIENT_FLUTTER_API = 8
    }
}
