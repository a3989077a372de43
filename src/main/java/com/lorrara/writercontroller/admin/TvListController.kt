/*
 * Shows the display devices bound to the current cafeteria, and lets the user add one by scanning
 * a QR code or delete one after a confirm dialog. On attach the presenter first fetches the
 * cafeteria and stores it, and only then asks for that cafeteria's device list. The list fills the
 * adapter and hides the loading bar. Adding goes from the scan result, to JSON parsed into
 * ShowQrCode, to a confirm dialog, to bindTv behind a blocking progress dialog, and then to a list
 * refresh; a failed bind opens a retry dialog.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.zxing.integration.android.IntentIntegrator
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Cafeteria
import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.ShowQrCode
import com.lorrara.writercontroller.common.BaseController

import org.koin.standalone.get

class TvListController : BaseController() {
    val presenter: TvListPresenter = get()
    private val adapter = TvListAdapter()
    /**
     * Null until queryCafeteria succeeds; while it is null, scanCode refuses to start and
     * queryTvList does nothing.
     */
    private var cafeteria: Cafeteria? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View = inflater.inflate(R.layout.controller_tv_list, container, false)

    override fun onViewCreated(view: View) {
        (activity as Home).showBackup(get<Context>().getString(R.string.TV_LIST))
        // Without this, onCreateOptionsMenu is not called and the add button never appears.
        setHasOptionsMenu(true)
        containerView.findViewById<RecyclerView>(R.id.tvList).apply {
            layoutManager = get<LinearLayoutManager>()
        }
        // Set before the adapter is attached so it can reach this controller; onDestroyView clears
        // it again.
        adapter.controller = this
        containerView.findViewById<RecyclerView>(R.id.tvList).apply {
            adapter = this@TvListController.adapter
        }
        // Stays visible until the list query returns or either query fails; every one of those
        // callbacks hides it.
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).show()
    }

    override fun onAttach(view: View) {
        // Runs on every attach, so the cafeteria and the list are fetched again each time; the
        // list query starts only inside the success callback because it needs the cafeteria.
        presenter.queryCafeteria({ cafeteria ->
            this.cafeteria = cafeteria
            queryTvList()
        }, { error ->
            containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
            // A null or empty error falls back to a fixed message, so the toast is never blank.
            if (error.isNullOrEmpty()) {
                Toast.makeText(activity, "未获取到餐厅信息", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onDestroyView(view: View) {
        adapter.controller = null
        // Cancels the presenter's requests when the view is torn down; the view created again
        // starts new ones.
        presenter.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tv, menu)
        // The icon is wrapped before tinting, tinted white, and the wrapped drawable is put back
        // on the item.
        val drawable = DrawableCompat.wrap(menu.findItem(R.id.actionAddTv).icon)
        DrawableCompat.setTint(drawable, ContextCompat.getColor(activity!!, R.color.white))
        menu.findItem(R.id.actionAddTv).icon = drawable
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                router.popCurrentController()
                true
            }
            R.id.actionAddTv -> {
                scanCode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for requests that did not come from the scanner, and contents is null when
        // the scan was cancelled; both cases fall through to the superclass.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        result?.contents?.let { contents ->
            var code: ShowQrCode? = null
            // Malformed JSON leaves code null and shows a snackbar asking the user to upgrade the
            // display app, so no dialog follows, and the return still consumes the result.
            try {
                code = Gson().fromJson(contents, ShowQrCode::class.java)
            } catch (e: JsonSyntaxException) {
                (activity as Home).showSnackbar("请将「美餐食堂大屏」升级至最新版本")
            }
            code?.let {
                confirmBind(it)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun scanCode() {
        // Without a cafeteria there is nothing to bind the display to, so the user is asked to
        // retry later.
        if (cafeteria == null) {
            (activity as Home).showSnackbar("食堂信息还没获取到，请稍候重试。")
            return
        }
        // Accepts QR codes only and allows rotation; the result arrives in onActivityResult.
        IntentIntegrator(activity)
            .setOrientationLocked(false)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .addExtra("PROMPT_MESSAGE", "请将电视屏幕上的二维码置于取景框内扫描。")
            .initiateScan()
    }

    /**
     * Hides the loading bar on both outcomes; an empty list is still passed to the adapter before
     * the snackbar is shown.
     */
    internal fun queryTvList() {
        cafeteria?.let {
            presenter.queryTvs(it, {
                containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
                adapter.refreshTvs(it)
                if (it.isEmpty()) {
                    (activity as Home).showSnackbar("还未绑定任何显示器")
                }
            }, { error ->
                containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
                if (error.isNullOrEmpty()) {
                    (activity as Home).showSnackbar("查询显示器列表错误")
                } else {
                    (activity as Home).showSnackbar(error)
                }
            })
        }
    }

    private fun confirmBind(code: ShowQrCode) {
        MaterialDialog(activity!!).show {
            title(text = "添加显示器")
            message(text = "是否将此显示器「${code.code}」添加到「${cafeteria?.name}」？")
            positiveButton(text = "添加") {
                bind(code)
            }
            negativeButton(text = "取消")
        }
    }

    /**
     * Retry calls bind again with the same parsed code, so the user can keep cycling through the
     * progress and retry dialogs until a bind succeeds or they cancel.
     */
    private fun retryBind(code: ShowQrCode, error: String) {
        MaterialDialog(activity!!).show {
            title(text = "添加显示器失败")
            message(text = error)
            positiveButton(text = "重试") {
                bind(code)
            }
            negativeButton(text = "取消")
        }
    }

    private fun bind(code: ShowQrCode) {
        // Not cancelable, so the progress cannot be dismissed while bindTv runs; both callbacks
        // dismiss it.
        val dialog = MaterialDialog(activity!!).show {
            customView(R.layout.layout_indeterminate_progress)
            cancelable(false)
            findViewById<AppCompatTextView>(R.id.message).text = "正在添加显示器..."
        }
        presenter.bindTv(code, {
            dialog.dismiss()
            (activity as Home).showSnackbar("显示器添加成功")
            queryTvList()
        }, {
            dialog.dismiss()
            // A null error is replaced by a fixed fallback before it reaches the retry dialog.
            retryBind(code, it ?: "未知错误")
        })
    }

    fun onTvClicked(tv: Device) {
        MaterialDialog(activity!!).show {
            title(text = "确定删除此显示器吗？")
            cancelable(true)
            positiveButton(text = "删除") {
                // Deletes by the device uuid; the dialog is dismissed in both callbacks, but only
                // success reloads the list.
                presenter.deleteTv(tv.uuid, {
                    dismiss()
                    queryTvList()
                }, {
                    dismiss()
                    (activity as Home).showSnackbar("删除显示器失败，请重试。")
                })
            }
            negativeButton(text = "取消")
        }
    }
}
