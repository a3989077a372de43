package com.lorrara.writercontroller

import android.os.Looper
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.LoginRequest
import com.lorrara.writercontroller.common.PrefHelper
import org.junit.Assert.assertTrue
import org.koin.core.Koin
import org.koin.core.instance.InstanceRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the app's tests: the server stand-in, a stored login, Home, and waiting. */
object TestSupport {
    inline fun <reified T : Any> koin(): T =
        Koin.get().instanceRegistry.resolve(InstanceRequest("", T::class, null, { emptyList() }))

    /** Signs [username] in on the server stand-in and stores the login as the sign-in screen does. */
    fun signIn(username: String = "admin", password: String = "admin123") {
        val token = koin<Api>().login(LoginRequest(username, password)).blockingFirst().data
        koin<PrefHelper>().login(username, token.accessToken, token.refreshToken)
    }

    fun launchHome(): ActivityController<Home> = Robolectric.buildActivity(Home::class.java).setup()

    /** Runs the main looper until [done] holds, failing after ten seconds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
