package webview

/** An error with a code and details, as the Dart side reports it. */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()
