/*
 * Lists the writer devices bound to one shop and runs the admin actions on them: binding by QR
 * scan or by broadcasting Wi-Fi details, unbinding, and pushing firmware or menus to nearby
 * writers. onViewCreated attaches the list and adapter, asks for permissions, reads two colors,
 * then init starts the presenter's queries for the shop. The presenter answers through
 * refreshWriters, refreshError, onUnBindSuccess, retryBindDevice and notifyRomUpdate, which update
 * the list or show messages. Options-menu items lead to the add, sync and hardware-version
 * actions. Each sync shows a progress dialog until the presenter reports completion or an error.
 */
package com.lorrara.writercontroller.admin

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.zxing.integration.android.IntentIntegrator
import com.lorrara.common.BleManager
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.Shop
import com.lorrara.writercontroller.common.BaseController

import org.koin.standalone.get
import org.koin.standalone.inject

import timber.log.Timber

/**
 * The shop is optional; when it is null, querying, binding and unbinding are skipped because each
 * goes through shop?.let.
 */
class WriterListController(private val shop: Shop? = null) : BaseController() {
    /**
     * Both stay 0 until onViewCreated reads them from resources. alertColor colors the failure
     * count in the sync result messages.
     */
    @ColorInt private var successColor = 0
    @ColorInt private var alertColor = 0

    /**
     * Injected lazily by Koin and released only in onDestroy, so it outlives view recreation and
     * keeps writerMap and advertising state across views.
     */
    internal val presenter by inject<WriterPresenter>()
    /**
     * Created once per controller and reused by each new view; onDestroyView detaches it from the
     * RecyclerView.
     */
    private val adapter = WriterListAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.controller_writer_list, container, false)
    }

    override fun onViewCreated(view: View) {
        containerView.findViewById<RecyclerView>(R.id.writerList).layoutManager = get<LinearLayoutManager>()
        containerView.findViewById<RecyclerView>(R.id.writerList).adapter = adapter
        // Registers the scanner's request code with the controller so scan results come back to
        // onActivityResult below.
        registerForActivityResult(IntentIntegrator.REQUEST_CODE)
        // The Boolean from request is ignored here; each permission is asked for separately, and
        // only when it is not yet granted.
        request(Manifest.permission.ACCESS_FINE_LOCATION, 0x01c8)
        request(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0x0315)
        BleManager.openBle(applicationContext)
        // Colors are read here because they come from the view's resources.
        successColor = ResourcesCompat.getColor(view.resources, R.color.android_green, null)
        alertColor = ResourcesCompat.getColor(view.resources, R.color.jasper, null)
        // Runs after the adapter is attached, since the presenter's results end up in
        // refreshWriters.
        init()
    }

    private fun init() {
        (activity as Home).showBackup("写盘器列表 ( ${shop?.name} )")
        setHasOptionsMenu(true)
        // The spinner stays until refreshWriters or refreshError hides it; with no shop nothing is
        // queried, so it stays shown.
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).show()
        shop?.let {
            // notifyRomUpdate is handed over as the callback for a newer firmware version.
            presenter.checkRomUpdate(shop, this::notifyRomUpdate)
            presenter.queryDishMenu(shop.id)
            presenter.queryWriters(this, shop)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // go to super; a non-null result with null contents means the scan produced no code.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            Timber.d("onActivityResult ${result.contents}")
            if (result.contents != null) bindDevice(result.contents)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        containerView.findViewById<RecyclerView>(R.id.writerList).adapter = null
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_writer, menu)
        // The add icon is wrapped and tinted white before being set back on the item.
        val drawable = DrawableCompat
                .wrap(menu.findItem(R.id.actionAddWriter).icon).apply {
                    DrawableCompat.setTint(this, ContextCompat.getColor(activity!!, R.color.white))
                }
        menu.findItem(R.id.actionAddWriter).icon = drawable
        val hardwareVersion = shop?.cardWriterInfo?.hardwareVersion
        // The hardware-version item is kept only when the shop has a known version, and its title
        // then shows that version; otherwise it is removed from the menu.
        if (hardwareVersion != null) {
            menu.findItem(R.id.actionUpdateDmHardwareVersion).title = "更改硬件版本 当前${hardwareVersion}"
        } else {
            menu.removeItem(R.id.actionUpdateDmHardwareVersion)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true to consume the click; other ids fall through to super.
        return when (item.itemId) {
            android.R.id.home -> {
                router.popCurrentController()
                true
            }
            R.id.actionAddWriter -> {
                addWriter()
                true
            }
            R.id.actionUpdateRom -> {
                updateRom()
                true
            }
            R.id.actionUpdateMenu -> {
                updateMenu()
                true
            }
            R.id.actionUpdateDmHardwareVersion -> {
                updateDmHardwareVersion()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Writers without a known hardware version or with "v1" are bound by QR code; others get Wi-Fi info by advertising.
    private fun addWriter() {
        val hardwareVersion = shop?.cardWriterInfo?.hardwareVersion
        if (hardwareVersion == null || hardwareVersion == "v1") {
            scanCode()
        } else {
            showAdvertisePage { ssid, pwd ->
                presenter.advertiseInfo(applicationContext!!, ssid, pwd, shop?.id)
            }
        }
    }

    /**
     * Each call reassigns the three click listeners, replacing earlier ones. The start button
     * reads the SSID and password fields at click time, not when the panel opens.
     */
    private fun showAdvertisePage(sendInfo: (ssid: String, pwd: String) -> Unit) {
        containerView.findViewById<LinearLayout>(R.id.advertise_layout).visibility = View.VISIBLE
        updateAdvertiseStatus()
        containerView.findViewById<Button>(R.id.start_button).setOnClickListener {
            sendInfo(containerView.findViewById<EditText>(R.id.ssid_edit).text.toString(),
                    containerView.findViewById<EditText>(R.id.pwd_edit).text.toString())
            // Refreshed after sending so the button reflects whatever advertising state the
            // presenter now reports.
            updateAdvertiseStatus()
        }
        containerView.findViewById<Button>(R.id.stop_button).setOnClickListener {
            presenter.stopAdvertise()
            updateAdvertiseStatus()
        }
        containerView.findViewById<Button>(R.id.close_button).setOnClickListener {
            containerView.findViewById<LinearLayout>(R.id.advertise_layout).visibility = View.GONE
        }
    }

    /**
     * While the presenter reports advertising, the start button can't be clicked, shows a busy
     * label and turns gray; otherwise it is clickable and white.
     */
    private fun updateAdvertiseStatus() {
        containerView.findViewById<Button>(R.id.start_button).isClickable = !presenter.isAdvertising()
        containerView.findViewById<Button>(R.id.start_button).text = if (presenter.isAdvertising()) "正在广播" else "开始广播"
        containerView.findViewById<Button>(R.id.start_button).setTextColor(if (presenter.isAdvertising()) Color.GRAY else Color.WHITE)
    }

    /**
     * Returns true when the permission was missing and a request was made, false when it is
     * already granted.
     */
    private fun request(permission: String, requestCode: Int): Boolean {
        return if (PermissionChecker.checkSelfPermission(applicationContext!!, permission) != PermissionChecker.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), requestCode)
            true
        } else false
    }

    /**
     * Asks for confirmation before unbinding; on success the presenter calls onUnBindSuccess,
     * which reloads the list.
     */
    fun onWriterClick(writer: Device) {
        MaterialDialog(activity!!).show {
            title(text = "确定解绑此写盘器吗？")
            cancelable(true)
            positiveButton(text = "解绑") {
                shop?.let {
                    presenter.unbind(this@WriterListController, it, writer.uuid)
                }
            }
            negativeButton(text = "取消")
        }
    }

    /**
     * Starts a QR-only scan with the orientation unlocked and a custom prompt; the scanned text
     * returns through onActivityResult to bindDevice.
     */
    private fun scanCode() {
        IntentIntegrator(activity).run {
            setOrientationLocked(false)
            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            addExtra("PROMPT_MESSAGE", "请将写盘器的二维码置于取景框内扫描。")
            initiateScan()
        }
    }

    /**
     * Asks before binding the scanned code to the shop; the positive button hands the shop,
     * controller, code and the dialog to BindDeviceLambda.
     */
    private fun bindDevice(code: String) {
        shop?.let { shop ->
            MaterialDialog(activity!!).show {
                title(text = "添加写盘器")
                message(text = "是否将写盘器「$code」添加到「${shop.name}」？")
                positiveButton(text = "添加") {
                    BindDeviceLambda(shop, this@WriterListController, code).invoke(it)
                }
                negativeButton(text = "取消")
            }
        }
    }

    /**
     * Retrying goes back through bindDevice with the same code, so the user confirms the binding
     * again.
     */
    internal fun retryBindDevice(code: String, error: String) {
        MaterialDialog(activity!!).show {
            title(text = "添加写盘器失败")
            message(text = "原因：$error")
            positiveButton(text = "重试") {
                bindDevice(code)
            }
            negativeButton(text = "取消")
        }
    }

    internal fun updateRom() {
        // Checked in order: no newer firmware stops first, then firmware that is not ready yet;
        // only then does the sync start.
        if (!presenter.hasNewFirmware) {
            (activity as Home).showSnackbar("暂时没有更新的固件。")
            return
        }

        if (!presenter.isFirmwareReady) {
            (activity as Home).showSnackbar("正在下载固件，请稍候重试。")
            return
        }

        MaterialDialog(activity!!).show {
            customView(R.layout.layout_determinate_progress)
            // Not cancelable, so the progress dialog stays until the completion or error callback
            // dismisses it.
            cancelable(false)
        }.let {
            // startSyncRom takes three callbacks: progress with the bar's max, completion with
            // count and success, and an error message. Both completion and error dismiss the
            // progress dialog.
            presenter.startSyncRom({ progress: Int, max: Int ->
                it.getCustomView()?.findViewById<ProgressBar>(R.id.progress)?.let { bar ->
                    bar.max = max
                    bar.progress = progress
                }
            }, { count: Int, success: Int ->
                it.dismiss()
                // After a ROM sync the adapter gets a fresh list from presenter.writerMap, so
                // changed writer data shows, not just a redraw.
                adapter.refreshWriters(presenter.writerMap.values.toList())
                adapter.notifyDataSetChanged()

                // success 0 picks the not-found text whatever count is; success 3 with count 3
                // picks the all-updated text; any other mismatch builds a styled message with one
                // colored number.
                val message = when {
                    success == 0 -> "没有找到写盘器，请不要和写盘器距离太远。"
                    success != count -> {
                        val builder = SpannableStringBuilder()
                        builder.append("找到${success}台写盘器，成功${count}台，失败")
                        builder.append(wrapTextInColor((success - count).toString(), alertColor))
                        builder.append("台。")
                        // Copied into an immutable SpannedString, which keeps the color span,
                        // before being passed to the dialog.
                        SpannedString(builder)
                    }
                    else -> "找到${success}台写盘器，全部更新成功。"
                }

                MaterialDialog(activity!!).show {
                    title(text = "更新固件")
                    message(text = message)
                    positiveButton(text = "完成")
                }
            }, error@{ error ->
                it.dismiss()
                (activity as Home).showSnackbar(error)
            })
        }
    }

    /**
     * Delegates to the presenter with this controller; changeDmHardwareVersion below pops this
     * controller off the router.
     */
    private fun updateDmHardwareVersion() {
        shop?.let {
            presenter.updateDmHardwareVersion(it, this)
        }
    }

    fun changeDmHardwareVersion() {
        router.popCurrentController()
    }

    private fun updateMenu() {
        // Only menu readiness is checked; unlike updateRom there is no check for a newer version.
        if (!presenter.isMenuReady) {
            (activity as Home).showSnackbar("菜单还未准备好。")
            return
        }

        MaterialDialog(activity!!).show {
            customView(R.layout.layout_determinate_progress)
            cancelable(false)
        }.let {
            presenter.startSyncMenu({ progress: Int, max: Int ->
                it.getCustomView()?.findViewById<ProgressBar>(R.id.progress)?.let { bar ->
                    bar.max = max
                    bar.progress = progress
                }
            }, { count: Int, success: Int ->
                it.dismiss()
                // Unlike the ROM sync, the adapter only redraws its current list here.
                adapter.notifyDataSetChanged()

                val message = when {
                    success == 0 -> "没有找到写盘器，请不要和写盘器距离太远。"
                    success != count -> {
                        val builder = SpannableStringBuilder()
                        builder.append("找到${success}台写盘器，成功${count}台，失败")
                        builder.append(wrapTextInColor((success - count).toString(), alertColor))
                        builder.append("台。")
                        SpannedString(builder)
                    }
                    else -> "找到${success}台写盘器，全部更新成功。"
                }

                MaterialDialog(activity!!).show {
                    title(text = "更新菜单")
                    message(text = message)
                    positiveButton(text = "完成")
                }
            }, error@{ error ->
                it.dismiss()
                (activity as Home).showSnackbar(error)
            })
        }
    }

    private fun notifyRomUpdate(version: Long) {
        // A callback arriving after onDestroy shows nothing; the snackbar is posted to the UI
        // thread, and the safe cast skips it when the activity is gone or is not Home.
        if (isDestroyed) return
        activity?.runOnUiThread {
            (activity as? Home)?.showSnackbar("有新的固件版本：$version")
        }
    }

    /**
     * Called with the presenter's query result: hides the spinner, shows the list, and shows a
     * toast when the list is empty.
     */
    fun refreshWriters(writers: List<Device>) {
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
        containerView.findViewById<RecyclerView>(R.id.writerList).visibility = View.VISIBLE
        adapter.refreshWriters(writers)
        if (writers.isEmpty()) activity?.let { Toast.makeText(it, it.getString(R.string.W_ADMIN_WRITER_LIST_EMPTY), Toast.LENGTH_LONG).show() }
    }

    /**
     * Leaves the list as it was and shows the presenter's message in a toast; the message may be
     * null.
     */
    fun refreshError(message: String?) {
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
        containerView.findViewById<RecyclerView>(R.id.writerList).visibility = View.VISIBLE
        activity?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    fun onUnBindSuccess() {
        (activity as Home).showSnackbar("解绑成功")
        shop?.let {
            presenter.queryWriters(this, it)
        }
    }

    companion object {
        const val TAG = "WriterListController"

        /**
         * start is the builder's length before the append (0 for a fresh builder), so the span
         * covers exactly the appended text; for "3" that is 0 to 1. SPAN_INCLUSIVE_EXCLUSIVE
         * extends the color to text inserted at the start but not at the end.
         */
        fun wrapTextInColor(text: String, @ColorInt color: Int): SpannedString {
            return SpannableStringBuilder().apply {
                val colorSpan = ForegroundColorSpan(color)
                val start = this.length
                append(text)
                setSpan(colorSpan, start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }.let {
                SpannedString(it)
            }
        }
    }
}
