/*
 * Shows a firmware-upgrade prompt naming the new version. Confirming dismisses it and calls
 * controller.updateRom, while the negative button only closes it. controller.activity must be
 * non-null when run.
 */
package com.lorrara.writercontroller.admin

import com.afollestad.materialdialogs.MaterialDialog

class NotifyRomUpdateRunnable(
    private val controller: WriterListController,
    private val version: Long
) : Runnable {
    override fun run() {
        MaterialDialog(controller.activity!!).apply {
            title(text = "固件升级")
            message(text = "发现新的写盘器固件版本 (${version}) 可以升级。")
            positiveButton(text = "升级") {
                it.dismiss()
                controller.updateRom()
            }
            negativeButton(text = "忽略")
            show()
        }
    }
}
