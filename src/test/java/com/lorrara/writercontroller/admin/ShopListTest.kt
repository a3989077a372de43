/*
 * Reaches the shop list through the writer row of the device types. It checks the shop rows, the
 * writer list a row opens, both ways back, the empty case and a failed load. The app takes the
 * server address from the system property FakeServer.PROPERTY, which one test points at a closed
 * port.
 */
package com.lorrara.writercontroller.admin

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.stubs.download.ShadowHostDownloadManager
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostDownloadManager::class, ShadowHostDownloadManager.Request::class])
class ShopListTest {
    private val server = FakeServer.start()
    private lateinit var home: Home

    @After
    fun stop() = server.stop()

    /**
     * Returns null when that list is not in the hierarchy, and the null-safe waits in openShops
     * rely on this.
     */
    private fun list(id: Int) = home.findViewById<RecyclerView>(id)

    private fun openShops(user: String, password: String) {
        signIn(user, password)
        home = launchHome().get()
        idleUntil { list(R.id.deviceTypeList)?.childCount == 2 }
        list(R.id.deviceTypeList).getChildAt(1).performClick()
        idleUntil { list(R.id.shopList) != null }
    }

    @Test
    fun rowsShowShopsAndOpenTheirWriterList() {
        openShops("admin", "admin123")
        // The admin account sees three shops.
        idleUntil { list(R.id.shopList).childCount == 3 }
        val row = list(R.id.shopList).getChildAt(0)
        assertEquals("(A) 面馆", row.findViewById<TextView>(R.id.shopId).text.toString())
        assertEquals("共有2个写盘器", row.findViewById<TextView>(R.id.status).text.toString())
        row.performClick()
        idleUntil { list(R.id.writerList) != null }
        assertEquals("写盘器列表 ( 面馆 )", home.supportActionBar!!.title)
        home.onBackPressed()
        idleUntil { list(R.id.writerList) == null && list(R.id.shopList) != null }
        // The toolbar's back arrow leaves the shop list for the device types.
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        idleUntil { list(R.id.shopList) == null && list(R.id.deviceTypeList) != null }
    }

    @Test
    fun noShopsAndAFailingCallToast() {
        // This account has no shops, so the load ends in a toast.
        openShops("newbie", "newbie123")
        idleUntil { ShadowToast.getTextOfLatestToast() == "暂无餐厅" }
        home.onBackPressed()
        idleUntil { list(R.id.shopList) == null }
        val port = ServerSocket(0).use { it.localPort } // closed again: the call can't connect
        // The next shop list call goes to that unbound port, and the property is not reset within
        // this test.
        System.setProperty(FakeServer.PROPERTY, "http://127.0.0.1:$port")
        list(R.id.deviceTypeList).getChildAt(1).performClick()
        // Waits for any toast other than the earlier empty-list one.
        idleUntil { ShadowToast.getTextOfLatestToast() != "暂无餐厅" }
        assertEquals("Failed to connect to /127.0.0.1:$port", ShadowToast.getTextOfLatestToast())
        // A failed load shows the connection error's message and leaves the list invisible.
        assertEquals(View.INVISIBLE, list(R.id.shopList).visibility)
    }
}
