/*
 * Tests a shop's writer list: its rows and tints, the empty and failing loads, unbinding on the V2
 * shop, the hardware version item and the firmware notices. openShop signs in and launches Home
 * only once per test, so a second call after Back reuses the same Home and goes straight to the
 * shop rows. Controllers are read from the router attached to Home's container. Material's static
 * snackbar manager is cleared before each test.
 */
package com.lorrara.writercontroller.admin

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.lorrara.stubs.download.ShadowHostDownloadManager
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.koin
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.CardWriterInfo
import com.lorrara.writercontroller.api.Shop
import com.lorrara.writercontroller.common.PrefHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostDownloadManager::class, ShadowHostDownloadManager.Request::class])
class WriterListTest {
    private val server = FakeServer.start()
    private lateinit var home: Home

    @After
    fun stop() = server.stop()

    /** Material's SnackbarManager is static: an earlier test's snackbar would hold up this one's. */
    @Before
    fun forgetSnackbars() = Class.forName("com.google.android.material.snackbar.SnackbarManager")
            .getDeclaredField("snackbarManager").run { isAccessible = true; set(null, null) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * An absent list gives an empty row list, so the waits can run before the screen exists.
     */
    private fun rows(id: Int) = home.findViewById<RecyclerView>(id)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.orEmpty()
    private fun shown(text: String) = texts(home.window.decorView).contains(text)
    private fun router() = Conductor.attachRouter(home, home.findViewById(R.id.container), null)
    /**
     * The last entry of the back stack is the controller on top.
     */
    private fun top() = router().backstack.last().controller

    /** Taps the writer type, then the shop row [shop]; returns with nothing idled since that tap. */
    private fun openShop(shop: String): WriterListController {
        // Only the first call in a test signs in and launches Home; later calls expect the shop
        // list to be back on screen.
        if (!::home.isInitialized) {
            signIn()
            home = launchHome().get()
            idleUntil { rows(R.id.deviceTypeList).size == 2 }
            rows(R.id.deviceTypeList)[1].performClick()
        }
        idleUntil { rows(R.id.shopList).any { texts(it).contains(shop) } }
        rows(R.id.shopList).first { texts(it).contains(shop) }.performClick()
        // The tap pushes the writer list at once, so it is on top before anything is idled.
        return top() as WriterListController
    }

    @Test
    fun writerListShowsTheShopsWritersTintingAbnormalOnes() {
        openShop("(A) 面馆")
        idleUntil { rows(R.id.writerList).size == 2 }
        val codes = rows(R.id.writerList).map { it.findViewById<TextView>(R.id.writerId).text }
        assertEquals(listOf("5f0a00000000000000000001", "5f0a00000000000000000002"), codes.map { it.toString() })
        // The first writer's code is plain text, while the second carries one colour span as the
        // tint of an abnormal writer.
        assertFalse(codes[0] is Spanned)
        assertEquals(1, (codes[1] as Spanned).getSpans(0, codes[1].length, ForegroundColorSpan::class.java).size)
        // Each status names the writer's firmware version, followed by a trailing space.
        assertEquals(listOf("固件版本：1 ", "固件版本：2 "), rows(R.id.writerList).map { it.findViewById<TextView>(R.id.status).text.toString() })
    }

    @Test
    fun shopWithoutWritersSaysSoAndAFailingServerShowsItsMessageAfterTheRetries() {
        openShop("(C) 饮品")
        idleUntil { ShadowToast.getTextOfLatestToast() == "暂无关联终端" }
        // No hardware version: no item to change it.
        assertNull(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionUpdateDmHardwareVersion))
        // Cleared so the next wait matches only a toast raised after this point.
        ShadowToast.reset()
        // Shop id 999 is not on the server, and its error text reaches the toast once the load
        // gives up.
        router().pushController(RouterTransaction.with(WriterListController(Shop(999, 1, "别家", "Z", CardWriterInfo(0, 0, "v1")))))
        idleUntil { ShadowToast.getTextOfLatestToast() == "餐厅不存在" }
    }

    @Test
    fun unbindAWriterOfAV2ShopAfterConfirmingThenReload() {
        openShop("(B) 快餐")
        idleUntil { rows(R.id.writerList).size == 1 }
        rows(R.id.writerList)[0].performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.window!!.decorView).contains("确定解绑此写盘器吗？"))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // After the unbind the list reloads and finds no writers left.
        idleUntil { shown("解绑成功") && ShadowToast.getTextOfLatestToast() == "暂无关联终端" }
        // The V2 shop's writers are stored under the cardWriterV2 type.
        assertTrue(koin<Api>().queryWriters(102, "cardWriterV2").blockingFirst().data.devices.isEmpty())
    }

    @Test
    fun changeTheHardwareVersionAndReturnToTheShopList() {
        openShop("(A) 面馆")
        // The item is added after the screen opens, so the test waits for it before reading its
        // title.
        idleUntil { home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionUpdateDmHardwareVersion) != null }
        assertEquals("更改硬件版本 当前v1", home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionUpdateDmHardwareVersion).title)
        shadowOf(home).clickMenuItem(R.id.actionUpdateDmHardwareVersion)
        // The change sends Home back to the shop list, and the server now stores v2 for shop 101.
        idleUntil { top() is ShopListController }
        assertEquals("v2", koin<Api>().queryShops().blockingFirst().data.shops!!.first { it.id == 101 }.cardWriterInfo.hardwareVersion)
    }

    @Test
    fun olderWritersGetTheFirmwareDownloadedAndANoticeElseNothingNewer() {
        val presenter = openShop("(A) 面馆").presenter
        val end = System.currentTimeMillis() + 10_000
        // Polls the presenter without running the main looper, so nothing queued there runs in the
        // meantime.
        while (!presenter.hasNewFirmware && System.currentTimeMillis() < end) Thread.sleep(10)
        // Found but not yet announced: the completion broadcast waits for the main looper.
        shadowOf(home).clickMenuItem(R.id.actionUpdateRom)
        // One task at a time: the notice that follows replaces this snackbar.
        repeat(50) { if (!shown("正在下载固件，请稍候重试。")) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(shown("正在下载固件，请稍候重试。"))
        idleUntil { shown("有新的固件版本：3") }
        assertTrue(presenter.isFirmwareReady)
        // The firmware has been downloaded to the path kept in PrefHelper, and the file is 700
        // bytes long.
        assertEquals(700L, File(koin<PrefHelper>().downloadFile).length())

        home.onBackPressed()
        // Reuses the same Home, going through the shop list to row (B).
        openShop("(B) 快餐")
        idleUntil { rows(R.id.writerList).size == 1 }
        shadowOf(home).clickMenuItem(R.id.actionUpdateRom)
        // This shop gets the notice that no newer firmware exists.
        idleUntil { shown("暂时没有更新的固件。") }
    }
}
