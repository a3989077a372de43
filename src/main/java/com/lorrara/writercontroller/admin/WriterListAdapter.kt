/*
 * Keeps its own copy of the device list and inflates layout_writer_item rows that
 * WriterItemViewHolder fills in. Row clicks go to the controller's onWriterClick, and
 * refreshWriters replaces the whole list and redraws every row.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Device
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class WriterListAdapter(
    private val controller: WriterListController
) : RecyclerView.Adapter<WriterItemViewHolder>(), KoinComponent {
    /**
     * The inflater uses the Context resolved from Koin rather than the parent view's.
     */
    private val layoutInflater = LayoutInflater.from(get<Context>())
    private val items = mutableListOf<Device>()
    /**
     * One listener serves all rows: it looks up the device by the Int tag written in
     * onBindViewHolder, so binding must set the tag before a click arrives.
     */
    private val onClickListener = View.OnClickListener {
        val position = it.tag as Int
        val device = items[position]
        controller.onWriterClick(device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WriterItemViewHolder {
        return WriterItemViewHolder(layoutInflater.inflate(R.layout.layout_writer_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: WriterItemViewHolder, position: Int) {
        holder.bindView(items[holder.adapterPosition])
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(onClickListener)
    }

    fun refreshWriters(writerList: List<Device>) {
        this.items.clear()
        // Elements are copied into items, so later changes to the caller's list do not show until
        // the next refresh.
        this.items.addAll(writerList)
        notifyDataSetChanged()
    }
}
