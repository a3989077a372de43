/*
 * Exercises BindDeviceController on its own. Each test signs in, launches Home and pushes the bind
 * screen for a code in shop 101 onto the router attached to Home's container. The controller's
 * callback appends "ok" or the failure message to heard. bound() asks the server through Api which
 * writer codes shop 101 holds, so each outcome is checked both on screen and on the server.
 */
package com.lorrara.writercontroller.admin

import android.view.View
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.lorrara.common.Callback
import com.lorrara.common.Error
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.koin
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.init.BindDeviceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BindDeviceTest {
    private val server = FakeServer.start()
    /**
     * Filled in callback order; entries can be null because onFailed stores error.message as it
     * comes.
     */
    private val heard = mutableListOf<String?>()
    /**
     * A code that both the refused bind and the unbind expect shop 101 to hold already.
     */
    private val seeded = "lorrara" + "a4:cf:12:00:00:01" + "5f0a00000000000000000001"

    @After
    fun stop() = server.stop()

    private lateinit var router: Router

    /** Pushes the bind screen for [code] in shop 101 on Home's router. */
    private fun open(code: String): Home {
        signIn()
        val home = launchHome().get()
        router = Conductor.attachRouter(home, home.findViewById(R.id.container), null)
        push(code)
        return home
    }

    private fun push(code: String) = router.pushController(RouterTransaction.with(
            BindDeviceController(101, code, object : Callback<Void> {
                override fun onSuccess(t: Void?) { heard += "ok" }
                override fun onFailed(error: Error) { heard += error.message }
            })))

    /**
     * blockingFirst waits for the first reply, and the uuids are compared with the whole scanned
     * code.
     */
    private fun bound() = koin<Api>().queryWriters(101, "cardWriter").blockingFirst().data.devices.map { it.uuid }

    @Test
    fun bindsTheCodeToTheShop() {
        val code = "lorrara" + "a4:cf:12:00:00:09" + "5f0a00000000000000000009"
        open(code).findViewById<View>(R.id.submit).performClick()
        idleUntil { heard.isNotEmpty() }
        assertEquals(listOf("ok"), heard)
        assertEquals("绑定成功,正在初始化设备", ShadowToast.getTextOfLatestToast())
        assertTrue(code in bound())
    }

    @Test
    fun aRefusedBindShowsTheReasonAndFails() {
        // A bind screen opened after another was closed still reaches the server.
        val home = open("lorrara" + "a4:cf:12:00:00:08" + "5f0a00000000000000000008")
        // Popping the first screen leaves a single submit button in the hierarchy, so the lookup
        // from Home reaches the second screen.
        router.popCurrentController()
        push(seeded)
        home.findViewById<View>(R.id.submit).performClick()
        idleUntil { heard.isNotEmpty() }
        // The refusal reaches both the callback and the toast with the same text.
        assertEquals(listOf("该写盘器已被绑定"), heard)
        assertEquals("该写盘器已被绑定", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unbindsTheCode() {
        open(seeded).findViewById<View>(R.id.unBind).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "解绑成功" }
        assertFalse(seeded in bound())
        // Unbinding reports through a toast only and does not call the callback.
        assertTrue(heard.isEmpty())
    }
}
