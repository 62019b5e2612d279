/*
 * Built on its constructor channel from an identifier and a path, then stored in the registry.
 */
package webview

class StringInstanceCallback(val pathIdentifier: String, val pigeonApi: PigeonApi)
