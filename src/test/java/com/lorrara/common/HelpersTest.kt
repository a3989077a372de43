/*
 * Covers small helpers in one Robolectric run. ToastHelper keeps a single toast on screen by
 * cancelling the earlier one whenever it shows another. NetOperation, WeakHandler,
 * AutoUnSubscribeSingleSubscriber and assertOneSet are each checked in a few lines. Toasts are
 * read back through ShadowToast, with their text taken from the text view in the given layout.
 */
package com.lorrara.common

import android.app.Application
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.assertOneSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import rx.Single

/** L12 ToastHelper and L14 NetOperation, WeakHandler, AutoUnSubscribeSingleSubscriber, assertOneSet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpersTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val layout = android.R.layout.simple_list_item_1
    private val textId = android.R.id.text1

    /**
     * Returns the latest toast together with the text in its textId view, so each check reads what
     * ToastHelper put into the inflated layout.
     */
    private fun shown(): Pair<Toast, String> =
        ShadowToast.getLatestToast().let { it to it.view!!.findViewById<TextView>(textId).text.toString() }

    @Test
    fun toastsShowOneAtATime() {
        ToastHelper.show("first", context, layout, textId)
        val (first, firstText) = shown()
        assertEquals("first", firstText)
        assertEquals(Toast.LENGTH_SHORT, first.duration)
        assertEquals(Gravity.CENTER_VERTICAL, first.gravity)
        // show uses a short duration with vertical centring and a y offset of 60, whereas showLong
        // below leaves the offset at 0.
        assertEquals(60, first.yOffset)

        // The library's own numeric id names the app's name.
        ToastHelper.show(R.string.app_name, context, layout, textId)
        // Showing another toast cancels the previous one, so only one stays on screen.
        assertTrue(shadowOf(first).isCancelled)
        assertEquals("写盘器管理", shown().second)

        ToastHelper.showLong("long", context, layout, textId)
        val (long, longText) = shown()
        assertEquals("long", longText)
        assertEquals(Toast.LENGTH_LONG, long.duration)
        assertEquals(0, long.yOffset)
        assertNotSame(first.view, long.view)

        ToastHelper.showLarge("large", context, layout, textId)
        val (large, largeText) = shown()
        assertEquals("large", largeText)
        assertEquals(Toast.LENGTH_SHORT, large.duration)
        assertTrue(shadowOf(long).isCancelled)
        assertEquals(4, ShadowToast.shownToastCount())
    }

    @Test
    fun smallHelpers() {
        val net = NetOperation()
        val first = object : Callback<String> {
            override fun onSuccess(t: String) {}
            override fun onFailed(error: Error) {}
        }
        val second = object : Callback<String> {
            override fun onSuccess(t: String) {}
            override fun onFailed(error: Error) {}
        }
        net.addListener("login", "m", first)
        net.addListener("login", "m", second)
        // A second listener under the same key replaces the first. Removing it leaves nothing, not
        // the earlier listener.
        assertSame(second, net.getCallback("login"))
        net.removeListener("login", "m", second)
        assertNull(net.getCallback("login"))

        val owner = StringBuilder()
        // The message reaches the lambda, with the owner passed in, only when the main looper is
        // idled.
        val handler = WeakHandler(owner) { o, msg -> o.append(msg.obj) }
        handler.sendMessage(Message.obtain(handler, 0, "delivered"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("delivered", owner.toString())

        val seen = mutableListOf<Any>()
        fun subscriber() = object : AutoUnSubscribeSingleSubscriber<Int>() {
            // isUnsubscribed is already true inside runSuccess and runError, so the subscriber
            // unsubscribes before handing over the value or the error.
            override fun runSuccess(value: Int) { seen += value; seen += isUnsubscribed }
            override fun runError(error: Throwable) { seen += error.message!!; seen += isUnsubscribed }
        }
        Single.just(5).subscribe(subscriber())
        Single.error<Int>(IllegalStateException("bad")).subscribe(subscriber())
        assertEquals(listOf<Any>(5, true, "bad", true), seen)

        assertOneSet("title", "text", null)
        assertOneSet("title", null, 17)
        // Only a null literal together with resource id 0 fails; either a literal or a non-zero id
        // is enough.
        val e = assertThrows(IllegalArgumentException::class.java) { assertOneSet("title", null, 0) }
        assertEquals("title: You must specify a resource ID or literal value", e.message)
    }
}
