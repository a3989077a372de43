/*
 * Drives a shop's writer list over Bluetooth. FakeWriter objects marked in range are the writers
 * the app finds through the ShadowWriterGatt and ShadowWriterScanner shadows, while FakeServer
 * holds bindings, menus and firmware. Each test opens a shop by its row, triggers a toolbar menu
 * action and waits for the exact text shown in Home or in a showing dialog. Results are then
 * checked on the FakeWriter objects and on the server through Api.
 */
package com.lorrara.writercontroller.admin

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.google.zxing.client.android.Intents
import com.lorrara.common.ByteUtils
import com.lorrara.stubs.ble.FakeWriter
import com.lorrara.stubs.ble.ShadowWriterGatt
import com.lorrara.stubs.ble.ShadowWriterScanner
import com.lorrara.stubs.download.ShadowHostDownloadManager
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.koin
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.common.PrefHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWriterGatt::class, ShadowWriterScanner::class,
    ShadowHostDownloadManager::class, ShadowHostDownloadManager.Request::class])
class WriterBleTest {
    private val server = FakeServer.start()
    private lateinit var home: Home
    private val w1 = "lorraraa4:cf:12:00:00:015f0a00000000000000000001" // shop 101, firmware 1
    private val w2 = "lorraraa4:cf:12:00:00:025f0a00000000000000000002" // shop 101
    private val w3 = "lorraraa4:cf:12:00:00:035f0a00000000000000000003" // shop 102
    /**
     * No shop holds this code when a test starts, so adding it gets past the server to the
     * Bluetooth step.
     */
    private val fresh = "lorraraa4:cf:12:00:00:095f0a00000000000000000009"

    @After
    fun stop() = server.stop()

    /**
     * Row 0 is shop 101 and row 1 is shop 102.
     */
    private fun openShop(row: Int) {
        signIn()
        home = launchHome().get()
        idleUntil { home.findViewById<RecyclerView>(R.id.deviceTypeList)?.childCount == 2 }
        home.findViewById<RecyclerView>(R.id.deviceTypeList).getChildAt(1).performClick()
        idleUntil { home.findViewById<RecyclerView>(R.id.shopList)?.childCount == 3 }
        home.findViewById<RecyclerView>(R.id.shopList).getChildAt(row).performClick()
        idleUntil { home.findViewById<View>(R.id.writerList)?.visibility == View.VISIBLE }
    }

    private fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the TextViews of Home's window followed by those of each dialog still showing;
     * dismissed dialogs are dropped.
     */
    private fun shown() = (listOf(home.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }
            .map { it.window!!.decorView }).flatMap(::views).filterIsInstance<TextView>()

    private fun waitFor(text: String) = idleUntil { shown().any { it.text.toString() == text } }

    /**
     * Picks the last match, so a dialog's button wins over the same text in Home's window; it
     * throws if nothing matches.
     */
    private fun click(text: String) = shown().last { it.text.toString() == text }.performClick()

    /**
     * Finds the writer list through its router tag; the cast fails if that tag names nothing.
     */
    private fun presenter() = (Conductor.attachRouter(home, home.findViewById(R.id.container), null)
            .getControllerWithTag("WriterListController") as WriterListController).presenter

    private fun writers(shop: Int) = koin<Api>().queryWriters(shop, "cardWriter").blockingFirst().data.devices

    private fun scanCode(code: String) {
        shadowOf(home).clickMenuItem(R.id.actionAddWriter)
        // The menu item must have started an activity for a result, or the lookup fails; the
        // scanned code goes back as the scanner's result.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, code))
        // The expected confirm text names the shop of row 0, so this helper suits only
        // openShop(0).
        waitFor("是否将写盘器「$code」添加到「面馆」？")
        click("添加")
    }

    @Test
    fun addWriterBindsAndInitialisesIt() {
        val writer = FakeWriter.of(fresh).inRange()
        openShop(0)
        scanCode(fresh)
        waitFor("正在初始化写盘器...")
        waitFor("写盘器添加成功")
        assertTrue(writer.initialised)
        // The two writers already bound plus the new one.
        idleUntil { home.findViewById<RecyclerView>(R.id.writerList).adapter!!.itemCount == 3 }
    }

    @Test
    fun refusedCodeOrWriterOutOfRangeShowsReasonAndRetry() {
        openShop(0)
        scanCode(w1)
        waitFor("原因：该写盘器已被绑定")
        click("取消")
        // No FakeWriter is in range for fresh, so the add fails at the Bluetooth step and fresh
        // ends up not bound to shop 101.
        scanCode(fresh)
        waitFor("原因：与写盘器通信失败，请将手机和写盘器保持近距离。")
        idleUntil { writers(101).none { it.uuid == fresh } }
        click("重试")
        waitFor("是否将写盘器「$fresh」添加到「面馆」？")
    }

    @Test
    fun updateMenuSendsTheShopsMenuToItsWritersInRange() {
        // w3 belongs to shop 102, so only w1 and w2 are expected to take the menu.
        val writers = listOf(w1, w2, w3).map { FakeWriter.of(it).inRange() }
        openShop(0)
        // Waits until the presenter holds the menu before asking for the update.
        idleUntil { presenter().isMenuReady }
        shadowOf(home).clickMenuItem(R.id.actionUpdateMenu)
        waitFor("找到2台写盘器，全部更新成功。")
        val menu = koin<Api>().queryDishMenu(101).blockingFirst().data.packets
        // Each writer's received packets, turned to hex, must equal the server's menu packets in
        // order.
        assertEquals(menu, writers[0].menu.map { ByteUtils.bytesToHexString(it) })
        assertEquals(menu, writers[1].menu.map { ByteUtils.bytesToHexString(it) })
        assertTrue(writers[2].menu.isEmpty())
        // The progress bar ends at two of two, one step per writer reached.
        val bar = ShadowDialog.getShownDialogs().firstNotNullOf { it.findViewById<ProgressBar>(R.id.progress) }
        assertEquals(2, bar.max)
        assertEquals(2, bar.progress)
        assertEquals(2, shown().count { it.text.toString().endsWith(" 更新成功") })
    }

    @Test
    fun updateMenuBeforeTheMenuIsReady() {
        openShop(2) // a shop without a menu
        shadowOf(home).clickMenuItem(R.id.actionUpdateMenu)
        waitFor("菜单还未准备好。")
    }

    @Test
    fun updateFirmwareSendsItToOlderWritersAndTellsTheServer() {
        val old = FakeWriter.of(w1, 1).inRange()
        // The second argument is the writer's firmware version, and the server offers version 3.
        val current = FakeWriter.of(w2, 3).inRange()
        openShop(0)
        waitFor("有新的固件版本：3")
        shadowOf(home).clickMenuItem(R.id.actionUpdateRom)
        // The writer already on version 3 takes no firmware and is counted as failed; the server
        // then records normal for w1 and failed for w2.
        waitFor("找到2台写盘器，成功1台，失败1台。")
        // w1 received exactly the bytes of the downloaded file named in PrefHelper.
        assertArrayEquals(File(koin<PrefHelper>().downloadFile).readBytes(), old.firmware)
        assertNull(current.firmware)
        idleUntil { writers(101).map { it.status } == listOf("normal", "failed") }
        // A menu sync afterwards reaches the writer that took the firmware as well.
        idleUntil { presenter().isMenuReady }
        shadowOf(home).clickMenuItem(R.id.actionUpdateMenu)
        waitFor("找到2台写盘器，全部更新成功。")
        assertTrue(old.menu.isNotEmpty())
    }

    @Test
    fun advertiseWifiDetailsOnAV2Shop() {
        openShop(1)
        // On this shop the add item opens the advertising page instead of the scanner.
        shadowOf(home).clickMenuItem(R.id.actionAddWriter)
        val page = home.findViewById<View>(R.id.advertise_layout)
        assertEquals(View.VISIBLE, page.visibility)
        home.findViewById<EditText>(R.id.ssid_edit).setText("lorrara-wifi")
        home.findViewById<EditText>(R.id.pwd_edit).setText("secret")
        val start = home.findViewById<Button>(R.id.start_button)
        start.performClick()
        assertEquals("正在广播", start.text.toString())
        // While advertising, the start button shows the advertising label and takes no clicks.
        assertFalse(start.isClickable)
        val adapter = home.getSystemService(BluetoothManager::class.java).adapter
        // The set counts once the framework has reported it started with success.
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        idleUntil { advertiser.advertisingSetRequestCount == 1 }
        assertTrue(advertiser.lastAdvertisingData.includeDeviceName)
        // The details travel in the adapter name, which is included in the advertising data: SSID,
        // password, shop id 102 and the access token, one per line.
        assertEquals("lorrara-wifi\nsecret\n102\n${koin<PrefHelper>().accessToken}", adapter.name)
        home.findViewById<Button>(R.id.stop_button).performClick()
        // Stop ends the advertising set and restores the start button.
        idleUntil { advertiser.advertisingSetRequestCount == 0 }
        assertEquals("开始广播", start.text.toString())
        assertTrue(start.isClickable)
        home.findViewById<Button>(R.id.close_button).performClick()
        assertEquals(View.GONE, page.visibility)
    }
}
