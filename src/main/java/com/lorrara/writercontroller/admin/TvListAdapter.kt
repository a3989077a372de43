/*
 * Shows Device items as TV rows. refreshTvs replaces the whole list and redraws every row. Each
 * bound row stores its position in its view tag. One shared click listener reads that tag back,
 * finds the device and forwards it to controller.onTvClicked.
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

class TvListAdapter : RecyclerView.Adapter<TvItemViewHolder>(), KoinComponent {
    private val layoutInflater = LayoutInflater.from(get<Context>())
    private val items = mutableListOf<Device>()
    /**
     * While this is null, row taps do nothing.
     */
    var controller: TvListController? = null

    private val onClickListener = View.OnClickListener {
        // The tag must be the Int set in onBindViewHolder; for example, a row bound at position 2
        // resolves to items[2].
        val device = items[it.tag as Int]
        controller?.run {
            onTvClicked(device)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TvItemViewHolder {
        return TvItemViewHolder(layoutInflater.inflate(R.layout.layout_tv_item, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: TvItemViewHolder, position: Int) {
        holder.bindView(items[holder.adapterPosition])
        // The tag is rewritten on every bind because recycled row views move between positions.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(onClickListener)
    }

    fun refreshTvs(tvList: List<Device>) {
        // The adapter copies the given devices into its own list and does not keep the caller's
        // list.
        items.clear()
        items.addAll(tvList)
        notifyDataSetChanged()
    }
}
