/*
 * Supplies a fixed two-entry list of device categories (TV and writer) to a RecyclerView and turns
 * a row tap into a call on DeviceClickListener. The Context and the inflater come from Koin, so
 * the adapter must be built after Koin holds a Context. Each bound row carries its DeviceType in
 * the view tag, and the one shared click listener reads it back to choose which callback to fire.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class DeviceTypeListAdapter : RecyclerView.Adapter<DeviceItemViewHolder>(), KoinComponent {

    private val layoutInflater = LayoutInflater.from(get<Context>())

    /**
     * Ids 1 and 2 here must match the branches in onItemClickListener, because a tap on an id with
     * no branch is silently dropped.
     */
    private val items = listOf(
            DeviceType(1, get<Context>().getString(R.string.DEVICE_TYPE_TV),
                    get<Context>().getDrawable(R.drawable.ic_tv_black_24dp)),
            DeviceType(2, get<Context>().getString(R.string.DEVICE_TYPE_WRITER),
                    get<Context>().getDrawable(R.drawable.ic_nfc_black_24dp))
    )

    lateinit var deviceClickListener: DeviceClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceItemViewHolder {
        val itemView = layoutInflater.inflate(R.layout.layout_device_item, parent, false)
        return DeviceItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DeviceItemViewHolder, position: Int) {
        val current = items[holder.adapterPosition]
        holder.bindView(current)
        holder.itemView.tag = current
        holder.itemView.setOnClickListener(onItemClickListener)
    }

    private val onItemClickListener = View.OnClickListener { v ->
        val item = v.tag as DeviceType
        // Clicks before a listener is attached are ignored
        if (::deviceClickListener.isInitialized) {
            when (item.id) {
                1 -> deviceClickListener.onTvClicked()
                2 -> deviceClickListener.onWriterClicked()
                else -> Unit
            }
        }
    }
}
