/*
 * Progress callback for a firmware update: shows "current/total" in the dialog's message and sets
 * the bar as a percentage.
 */
package com.lorrara.writercontroller.admin

import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.lorrara.writercontroller.R

class UpdateRomProgress(
    private val dialog: MaterialDialog
) : (Int, Int) -> Unit {
    override fun invoke(current: Int, total: Int) {
        dialog.findViewById<AppCompatTextView>(com.google.android.material.R.id.message).text =
            "正在更新固件... (${current}/${total})"
        // Float division keeps fractions. For example, 1 of 4 gives 25, and current equal to total
        // gives 100.
        dialog.findViewById<ProgressBar>(R.id.progressBar).progress =
            ((current/total.toFloat()) * 100).toInt()
    }
}
