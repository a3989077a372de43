/*
 * Runs when the bind dialog is confirmed. It shows a non-cancelable progress dialog, then asks the
 * presenter to bind the code to the shop. Success re-queries the writers, closes the progress and
 * shows a snackbar. Failure closes the progress and hands the error to retryBindDevice.
 */
package com.lorrara.writercontroller.admin

import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Shop

class BindDeviceLambda(
    private val shopEntity: Shop,
    private val controller: WriterListController,
    private val code: String
) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // controller.activity must be non-null when the callback runs, or !! throws.
        val progressDialog = MaterialDialog(controller.activity!!).apply {
            customView(R.layout.layout_indeterminate_progress)
            this.cancelable(false)
            findViewById<AppCompatTextView>(R.id.message).text = "正在初始化写盘器..."
            show()
        }
        controller.presenter.bind(shopEntity, code, {
            controller.presenter.queryWriters(controller, shopEntity)
            progressDialog.dismiss()
            (controller.activity as? Home)?.showSnackbar("写盘器添加成功")
        }) { errorMsg ->
            controller.activity?.runOnUiThread {
                progressDialog.dismiss()
                controller.retryBindDevice(code, errorMsg)
            }
        }
    }
}
