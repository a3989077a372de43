/*
 * Holds one TV-list row and writes the device's code into tvCode through the TV_CODE format
 * string, using a Context taken from Koin.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Device
import kotlinx.android.extensions.LayoutContainer
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class TvItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), KoinComponent, LayoutContainer {
    fun bindView(item: Device) {
        containerView.findViewById<AppCompatTextView>(R.id.tvCode).text = get<Context>().getString(R.string.TV_CODE, item.code)
    }
}
