/*
 * Checks the two device type rows, and that each row opens its own list with its own title, with
 * Back pressed in between.
 */
package com.lorrara.writercontroller.admin

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTypeListTest {
    private val server = FakeServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun tvAndWriterRowsOpenTvListAndShopList() {
        signIn()
        val home = launchHome().get()
        val list = home.findViewById<RecyclerView>(R.id.deviceTypeList)
        // childCount counts laid-out rows only, so the wait lasts until both rows are on screen.
        idleUntil { list.childCount == 2 }
        // Row order is fixed: index 0 opens the screen list and index 1 the shop list.
        assertEquals(listOf("显示器", "写盘器"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        list.getChildAt(0).performClick()
        idleUntil { home.findViewById<View>(R.id.tvList) != null }
        assertEquals("显示器列表", home.supportActionBar!!.title)
        home.onBackPressed()
        idleUntil { home.findViewById<View>(R.id.tvList) == null }
        // The list is looked up again after Back rather than reusing the earlier reference.
        home.findViewById<RecyclerView>(R.id.deviceTypeList).getChildAt(1).performClick()
        idleUntil { home.findViewById<View>(R.id.shopList) != null }
        assertEquals("餐厅列表", home.supportActionBar!!.title)
    }
}
