/*
 * Sets up Dart's channels at two points: the webview channels when the pigeonApi property is built
 * with the activity, and app.bridge in onCreate. Each key event goes to flutter/keyevent as JSON,
 * with a keydown or keyup type and the key code.
 */
package com.fallcsl03.match3

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import app.bridge.ChannelHandler
import keyevent.KeyEventCallback
import messaging.Messenger
import org.json.JSONObject
import views.ViewHost
import webview.PigeonApi

/** The app's one activity. The Dart UI draws its screen and talks to it through [messenger]. */
class MainActivity : Activity(), ViewHost {
    val messenger = Messenger()
    /**
     * Declared after messenger because properties initialise in order and PigeonApi registers its
     * handlers on messenger while it is built.
     */
    val pigeonApi = PigeonApi(messenger)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messenger.setMethodCallHandler("app.bridge", ChannelHandler(this, 0))
    }

    /** Sends the event to the Dart side; an event that Dart does not handle goes to the activity. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val message = JSONObject()
            .put("type", if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup")
            .put("keyCode", event.keyCode)
        // super here is Activity's own dispatchKeyEvent, which skips this override, so an
        // unhandled event is not sent to Dart a second time.
        val callback = KeyEventCallback { handled -> if (!handled) super.dispatchKeyEvent(event) }
        messenger.send(
            "flutter/keyevent",
            message,
            ChannelHandler(ChannelHandler(callback, ChannelHandler.KIND_KEY_EVENT), ChannelHandler.KIND_KEY_EVENT),
        )
        // Returns true without waiting for the reply; the callback decides afterwards whether the
        // activity sees the event.
        return true
    }
}
