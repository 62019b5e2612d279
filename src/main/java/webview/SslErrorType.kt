/*
 * In the tests, calling hasError with UNKNOWN gets an IllegalArgumentException error reply.
 */
package webview

/** The Dart side's SSL error types, which ChannelHandler maps to SslError's. */
enum class SslErrorType {
    DATE_INVALID,
    EXPIRED,
    ID_MISMATCH,
    INVALID,
    NOT_YET_VALID,
    UNTRUSTED,
    UNKNOWN,
}
