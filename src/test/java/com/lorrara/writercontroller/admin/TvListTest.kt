/*
 * Covers the screen list reached through row 0 of the device types: loading, the empty case,
 * adding a scanned code after a confirm dialog, refusals and releasing a screen. A scan is
 * simulated by answering the activity Home starts for a result with a scanner result intent. Text
 * checks walk the view tree, and a dialog's own window is searched separately because it is not
 * part of Home's window.
 */
package com.lorrara.writercontroller.admin

import android.app.Activity
import android.content.Intent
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
import com.google.zxing.client.android.Intents
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.TestSupport.idleUntil
import com.lorrara.writercontroller.TestSupport.launchHome
import com.lorrara.writercontroller.TestSupport.signIn
import com.lorrara.writercontroller.api.ShowQrCode
import com.lorrara.writercontroller.init.BindDeviceController
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvListTest {
    private val server = FakeServer.start()
    private lateinit var home: Home

    @After
    fun stop() = server.stop()

    /**
     * Collects the text of every TextView under v, depth first in child order; buttons and edit
     * fields are included because they are TextViews.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(text: String) = texts(home.window.decorView).contains(text)
    private fun rows() = home.findViewById<RecyclerView>(R.id.tvList).let { l -> (0 until l.childCount).flatMap { texts(l.getChildAt(it)) } }
    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun confirm() = dialog().getActionButton(WhichButton.POSITIVE).performClick()
    /**
     * Binds an ephemeral port and closes it at once, so later calls to that address fail to
     * connect.
     */
    private fun closedServer() = System.setProperty(FakeServer.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    private fun openTvs(user: String = "admin", password: String = "admin123") {
        signIn(user, password)
        home = launchHome().get()
        val types = home.findViewById<RecyclerView>(R.id.deviceTypeList)
        idleUntil { types.childCount == 2 }
        types.getChildAt(0).performClick()
        idleUntil { home.findViewById<View>(R.id.tvList) != null }
    }

    /** Taps the menu's add item and hands [code] back as the scanner's result. */
    private fun scan(code: String) {
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionAddTv, 0)
        // If the add item started nothing for a result, no result is delivered and the scan does
        // nothing.
        val request = shadowOf(home).nextStartedActivityForResult ?: return
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        shadowOf(home.mainLooper).idle()
    }

    @Test
    fun listsTheCafeteriasScreens() {
        openTvs()
        idleUntil { rows() == listOf("显示器编号：TV0001") }
        // Back from a screen pushed over it, the list has a new view and loads again.
        val router = Conductor.attachRouter(home, home.findViewById(R.id.container), null)
        // The screen list is the last controller on the back stack, and its presenter is kept so a
        // screen can be bound while the list is covered.
        val presenter = (router.backstack.last().controller as TvListController).presenter
        router.pushController(RouterTransaction.with(BindDeviceController()))
        idleUntil { home.findViewById<View>(R.id.tvList) == null }
        presenter.prepareBindTvObservable(ShowQrCode("TV0002", "5f0b00000000000000000002")).blockingFirst()
        router.popCurrentController()
        idleUntil { rows() == listOf("显示器编号：TV0001", "显示器编号：TV0002") }
    }

    @Test
    fun aCafeteriaWithoutScreensSaysSo() {
        openTvs("newbie", "newbie123")
        idleUntil { shown("还未绑定任何显示器") }
    }

    @Test
    fun aScannedCodeIsConfirmedBoundAndListed() {
        openTvs()
        idleUntil { rows().size == 1 }
        // The scanned content is a JSON object with code and uuid fields.
        scan("""{"code":"TV0002","uuid":"5f0b00000000000000000002"}""")
        assertTrue(texts(dialog().window!!.decorView).contains("是否将此显示器「TV0002」添加到「乐拉拉食堂」？"))
        confirm()
        idleUntil { shown("显示器添加成功") && rows().size == 2 }
        assertEquals("显示器编号：TV0002", rows()[1])
    }

    @Test
    fun badCodesRefusalsAndAnUnloadedCafeteria() {
        openTvs()
        idleUntil { rows().size == 1 }
        // A bare code that is not in the JSON form is answered with a notice.
        scan("TV0002")
        idleUntil { shown("请将「美餐食堂大屏」升级至最新版本") }
        scan("""{"code":"TV0001","uuid":"5f0b00000000000000000001"}""")
        confirm()
        // TV0001 is already bound, so the confirm dialog shows the refusal and its positive button
        // offers a retry.
        idleUntil { texts(dialog().window!!.decorView).contains("该设备已被绑定") }
        assertEquals("重试", dialog().getActionButton(WhichButton.POSITIVE).text.toString())
        home.onBackPressed()
        idleUntil { home.findViewById<View>(R.id.tvList) == null }
        closedServer()
        home.findViewById<RecyclerView>(R.id.deviceTypeList).getChildAt(0).performClick()
        // With the server unreachable the list fails to load, and the toast begins with the
        // connection error.
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Failed to connect") == true }
        scan("""{"code":"TV0002","uuid":"5f0b00000000000000000002"}""")
        // A valid scan after that failed load finds the cafeteria data missing and shows the
        // notice about it.
        idleUntil { shown("食堂信息还没获取到，请稍候重试。") }
    }

    @Test
    fun aTappedScreenIsReleasedOrTheFailureShown() {
        openTvs()
        idleUntil { rows().size == 1 }
        home.findViewById<RecyclerView>(R.id.tvList).getChildAt(0).performClick()
        // The server is cut off only after the tap, so only the release call fails.
        closedServer()
        confirm()
        idleUntil { shown("删除显示器失败，请重试。") }
        // Pointing the property back at the running server lets the second release succeed,
        // leaving no rows.
        System.setProperty(FakeServer.PROPERTY, server.baseUrl())
        home.findViewById<RecyclerView>(R.id.tvList).getChildAt(0).performClick()
        confirm()
        idleUntil { rows().isEmpty() && shown("还未绑定任何显示器") }
    }
}
