/*
 * Progress callback for a menu update: writes "current/total" into the dialog's message and moves
 * the dialog's progress bar.
 */
package com.lorrara.writercontroller.admin

import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.lorrara.writercontroller.R

class UpdateMenuProgress(
    private val dialog: MaterialDialog
) : (Int, Int) -> Unit {
    override fun invoke(current: Int, total: Int) {
        dialog.findViewById<AppCompatTextView>(com.google.android.material.R.id.message).text =
            "正在更新菜单... (${current}/${total})"
        // total is converted to Float so the division is not integer. For example, 3 of 8 gives
        // 0.375 × 100 = 37.5, shown as 37.
        dialog.findViewById<ProgressBar>(R.id.progressBar).progress =
            ((current/total.toFloat()) * 100).toInt()
    }
}
