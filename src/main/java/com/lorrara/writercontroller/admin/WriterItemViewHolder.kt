/*
 * Renders one device row: the device code goes in the first text view, and it is tinted jasper
 * whenever status is not "normal". The status text view joins the firmware version with a colored
 * result label chosen by bleStatus. The same choice also toggles a spinner and a success icon, so
 * the whole row shows both identity and update progress.
 */
package com.lorrara.writercontroller.admin

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.STATUS_CONNECTING
import com.lorrara.writercontroller.api.STATUS_DISCONNECTED
import com.lorrara.writercontroller.api.STATUS_ERROR
import com.lorrara.writercontroller.api.STATUS_NORMAL
import com.lorrara.writercontroller.api.STATUS_SUCCESS
import kotlinx.android.extensions.LayoutContainer

class WriterItemViewHolder(
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer {


    /**
     * Holders are recycled, so each call rewrites both texts, and branches 0–3 set both
     * visibilities so the previous row's state does not carry over.
     */
    fun bindView(item: Device) {
        containerView.findViewById<AppCompatTextView>(R.id.writerId).text =
            if (item.status == STATUS_NORMAL) {
                item.code
            } else {
                // The code is turned into a string before the span is attached, and SpannedString
                // then freezes the builder into an immutable text.
                SpannableStringBuilder().apply {
                    append(
                        item.code.toString(),
                        ForegroundColorSpan(ResourcesCompat.getColor(containerView.context.resources, R.color.jasper, null)),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let {
                    SpannedString(it)
                }
            }


        // Values 0 and 1 yield an empty label, with only the spinner shown for 1. Value 2 shows
        // the success icon and a green label, and 3 a jasper label. Any other value gives an empty
        // label and leaves both visibilities unchanged.
        val status = when(item.bleStatus) {
            STATUS_DISCONNECTED -> {
                containerView.findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.success).visibility = View.INVISIBLE
                SpannedString("")
            }
            STATUS_CONNECTING -> {
                containerView.findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.success).visibility = View.INVISIBLE
                SpannedString("")
            }
            STATUS_SUCCESS -> {
                containerView.findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.success).visibility = View.VISIBLE
                SpannableStringBuilder().apply {
                    append(
                        "更新成功",
                        ForegroundColorSpan(ResourcesCompat.getColor(containerView.context.resources, R.color.android_green, null)),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let {
                    SpannedString(it)
                }
            }
            STATUS_ERROR -> {
                containerView.findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.success).visibility = View.INVISIBLE
                SpannableStringBuilder().apply {
                    append(
                        "更新失败",
                        ForegroundColorSpan(ResourcesCompat.getColor(containerView.context.resources, R.color.jasper, null)),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let {
                    SpannedString(it)
                }
            }
            else -> {
                SpannedString("")
            }
        }

        // For romVersion 12 and bleStatus 2 the result is "固件版本：12 " followed by the green label.
        // The trailing space separates the two parts.
        containerView.findViewById<AppCompatTextView>(R.id.status).text = SpannableStringBuilder().apply {
            append("固件版本：${item.romVersion} ").append(status)
        }.let {
            SpannedString(it)
        }
    }

}
