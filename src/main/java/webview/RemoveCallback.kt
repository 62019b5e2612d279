/*
 * Built from the RemoveCallback constructor channel and stored in the registry.
 */
package webview

class RemoveCallback(val pigeonApi: PigeonApi)
