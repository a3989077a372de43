/*
 * Holds one device-type row and fills its name and icon from a DeviceType.
 */
package com.lorrara.writercontroller.admin

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import kotlinx.android.extensions.LayoutContainer

class DeviceItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Looks each view up on every bind; the row layout must hold R.id.name as an AppCompatTextView
     * and R.id.icon as an AppCompatImageView.
     */
    fun bindView(item: DeviceType) {
        containerView.findViewById<AppCompatTextView>(R.id.name).text = item.name
        // A null drawable clears the icon.
        containerView.findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(item.drawable)
    }
}
