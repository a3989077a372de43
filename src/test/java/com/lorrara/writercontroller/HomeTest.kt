/*
 * Drives the Home activity under Robolectric, with a FakeServer started before and stopped after
 * every test. A login is either stored before launch through TestSupport.signIn or entered in
 * Home's own form. Each step that waits on the network pumps the main looper through idleUntil. A
 * screen counts as shown only when its views are in the hierarchy, and the stored login is read
 * back from the PrefHelper held by Koin.
 */
package com.lorrara.writercontroller

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.koin
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import com.lorrara.writercontroller.common.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Launch, sign in, sign out and session expiry, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: FakeServer

    @Before
    fun startServer() {
        server = FakeServer.start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Searches only the drawer's first header view, because the sign-in form uses the same
     * R.id.username for its EditText, and an activity-wide lookup could find that field instead.
     */
    private fun Home.header() = findViewById<NavigationView>(R.id.navView).getHeaderView(0)
        .findViewById<TextView>(R.id.username).text.toString()

    /**
     * findViewById gives null once a screen's view is gone, so this check and the next one tell
     * which screen Home shows.
     */
    private fun Home.showsDeviceTypes() = findViewById<RecyclerView>(R.id.deviceTypeList) != null

    private fun Home.showsSignIn() = findViewById<Button>(R.id.signIn) != null

    @Test
    fun launchShowsSignInUntilSignedInThenDeviceTypesWithName() {
        // No login is stored yet, so the first Home opens on the sign-in form.
        assertTrue(launchHome().get().showsSignIn())

        signIn()
        // A second Home is launched after the login was stored, and it starts on the device types.
        val home = launchHome().get()
        assertTrue(home.showsDeviceTypes())
        assertFalse(home.showsSignIn())
        assertEquals("admin", home.header())
    }

    @Test
    fun signInNeedsBothFieldsAndOpensDeviceTypes() {
        val home = launchHome().get()
        val button = home.findViewById<Button>(R.id.signIn)
        home.findViewById<EditText>(R.id.username).setText("admin")
        // The button is enabled only once both fields hold text.
        assertFalse(button.isEnabled)
        home.findViewById<EditText>(R.id.password).setText("admin123")
        assertTrue(button.isEnabled)

        button.performClick()
        // The login call is asynchronous, so the looper is pumped until the device type list
        // appears; the test fails after ten seconds.
        idleUntil { home.showsDeviceTypes() }
        assertEquals(home.getString(R.string.I_LOGIN_SUCCESS), ShadowToast.getTextOfLatestToast())
        assertFalse(home.showsSignIn())
        assertEquals("admin", home.header())
        assertTrue(koin<PrefHelper>().isLogin())
    }

    @Test
    fun wrongPasswordShowsServersDescriptionAndStoresNothing() {
        val home = launchHome().get()
        home.findViewById<EditText>(R.id.username).setText("admin")
        home.findViewById<EditText>(R.id.password).setText("wrong")
        home.findViewById<Button>(R.id.signIn).performClick()

        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(home.showsSignIn())
        // A refused login leaves the sign-in form in place and stores no login.
        assertFalse(koin<PrefHelper>().isLogin())
    }

    @Test
    fun logoutReturnsToSignInAndBackCannotReturn() {
        signIn()
        val home = launchHome().get()
        // Fires the logout item straight from the drawer menu, without opening the drawer.
        home.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.logout, 0)
        idleUntil { home.showsSignIn() }
        assertFalse(koin<PrefHelper>().isLogin())

        // Back from the sign-in form must not bring the device types back; the wait ends as soon
        // as they are absent.
        home.onBackPressed()
        idleUntil { !home.showsDeviceTypes() }
        assertFalse(home.showsDeviceTypes())
    }

    @Test
    fun expiredTokenSendsTheNextCallBackToSignIn() {
        signIn()
        val home = launchHome().get()
        server.expireTokens()
        // The writer type opens the shop list, whose call is the first to meet the expired token.
        val types = home.findViewById<RecyclerView>(R.id.deviceTypeList)
        // Adapter position 1 is the writer type, and the !! fails the test if that row has not
        // been bound yet.
        types.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        idleUntil { home.showsSignIn() }
        assertFalse(koin<PrefHelper>().isLogin())
        assertNull(home.findViewById<View>(R.id.shopList))
    }
}
