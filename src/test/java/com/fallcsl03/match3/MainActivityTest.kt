/*
 * Drives MainActivity under Robolectric by sending calls to its app.bridge handler and key events
 * to dispatchKeyEvent, then checks the replies. A reply of [x] is a success carrying x, and a bare
 * null means the method is not implemented. Every test builds a fresh activity, so handlers set in
 * one test do not carry over to another.
 */
package com.fallcsl03.match3

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.bridge.ChannelHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import views.Binding
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Calls [method] on "app.bridge" as the Dart side does and returns the reply once the main looper is idle. */
    private fun call(method: String, arguments: Any? = null): Any? {
        // The sentinel tells a missing reply apart from a null one.
        var reply: Any? = "no reply"
        activity.messenger.invokeMethod("app.bridge", method, arguments) { reply = it }
        // Runs any work posted to the main looper, so that a reply sent from there has arrived
        // before this returns.
        shadowOf(activity.mainLooper).idle()
        return reply
    }

    @Test
    fun startsWithTheManifestPackageAndAnswersMethodCalls() {
        assertEquals("com.fallcsl03.match3", activity.packageName)
        assertEquals(listOf(null), call("setAppsFlyerCustomerUserId"))
    }

    @Test
    fun appsFlyerDataHoldsTheCustomerUserIdSet() {
        assertEquals(listOf(null), call("setAppsFlyerCustomerUserId", mapOf("userId" to "u1")))
        val data = (call("getAppsFlyerData") as List<*>)[0] as Map<*, *>
        assertEquals("u1", data["customerUserId"])
        assertTrue((data["appsFlyerId"] as String).isNotEmpty())

        // The user id may also arrive inside a JSONObject rather than a Map.
        call("setAppsFlyerCustomerUserId", JSONObject().put("userId", "u2"))
        // Comparing the whole map also checks that appsFlyerId stays the same from one call to the
        // next.
        assertEquals(listOf(mapOf("appsFlyerId" to data["appsFlyerId"], "customerUserId" to "u2")), call("getAppsFlyerData"))
    }

    @Test(expected = ClassCastException::class)
    fun aUserIdThatIsNotAStringThrows() {
        // The exception reaches the test directly, because Messenger runs handlers on the caller's
        // thread.
        call("setAppsFlyerCustomerUserId", mapOf("userId" to 1))
    }

    @Test
    fun installerPackageIsThePackageManagersOrNull() {
        // Before an installer is set, Robolectric's package manager reports none, so the value is
        // null.
        assertEquals(listOf(null), call("getInstallerPackage"))
        activity.packageManager.setInstallerPackageName(activity.packageName, "com.android.vending")
        assertEquals(listOf("com.android.vending"), call("getInstallerPackage"))
    }

    @Test
    fun sendToHomeScreenStartsTheHomeIntent() {
        assertEquals(listOf(null), call("sendToHomeScreen"))
        // nextStartedActivity is the intent passed to startActivity, as Robolectric records it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun googleAdIdIsTheSameEachTime() {
        val replies = LinkedBlockingQueue<Any?>()
        // The replies may arrive on another thread, so both go into a thread-safe queue and are
        // awaited with a ten-second timeout; on timeout poll gives null and the cast fails.
        repeat(2) { activity.messenger.invokeMethod("app.bridge", "getGoogleAdId", null) { replies.add(it) } }
        val first = replies.poll(10, TimeUnit.SECONDS) as List<*>
        assertTrue((first[0] as String).isNotEmpty())
        assertEquals(first, replies.poll(10, TimeUnit.SECONDS))
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    fun systemLocaleIsTheTopLocalesTag() {
        // The fr-rCA qualifier sets the locale to French (Canada), whose language tag is fr-CA.
        assertEquals(listOf("fr-CA"), call("getSystemLocaleRFC5646"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A bare null, not [null], is the not-implemented answer.
        assertNull(call("unknown"))
    }

    private fun pressBack() {
        // A key down followed by a key up, as one real press sends.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesToTheActivityUnlessDartHandlesIt() {
        val types = ArrayList<String>()
        activity.messenger.setCallHandler("flutter/keyevent") { message, reply ->
            types.add((message as JSONObject).getString("type"))
            // Reporting handled keeps both events from the activity, so back does not finish it.
            reply.respond(JSONObject().put("handled", true))
        }
        pressBack()
        assertEquals(listOf("keydown", "keyup"), types)
        assertFalse(activity.isFinishing)

        // A reply with no handled field counts as unhandled, so the activity's own back handling
        // finishes it.
        activity.messenger.setCallHandler("flutter/keyevent") { _, reply -> reply.respond(JSONObject()) }
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFinishesWithNoDartHandler() {
        // No handler is set on flutter/keyevent, so Messenger answers null at once and the event
        // falls through to the activity.
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewsMatchAnyOfTheTypes() {
        val matcher = ChannelHandler(arrayOf<Class<*>>(TextView::class.java), 0)
        // Button extends TextView, so it matches, while ImageView does not.
        assertTrue(matcher.isViewOfAnyType(Button(activity)))
        assertFalse(matcher.isViewOfAnyType(ImageView(activity)))
        // An empty type list matches nothing.
        assertFalse(ChannelHandler(arrayOf<Class<*>>(), 0).isViewOfAnyType(Button(activity)))
    }

    @Test
    fun everyBindingGetsTheActivity() {
        // Any binding, here an empty anonymous one, gives back the activity itself.
        assertSame(activity, ChannelHandler(activity, 0).getTarget(object : Binding {}))
    }
}
