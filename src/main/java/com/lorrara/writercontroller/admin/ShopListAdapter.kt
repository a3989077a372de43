/*
 * Backs the shop list with its own mutable list of Shop objects, which refreshShops replaces
 * wholesale. Each bound row stores its index in the view tag. The shared click listener looks up
 * that index and forwards the Shop to ShopClickListener when one is set.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Shop
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class ShopListAdapter : RecyclerView.Adapter<ShopItemViewHolder>(), KoinComponent {

    private val layoutInflater = LayoutInflater.from(get<Context>())

    private val items = mutableListOf<Shop>()

    lateinit var shopClickListener: ShopClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopItemViewHolder {
        val itemView = layoutInflater.inflate(R.layout.layout_shop_item, parent, false)
        return ShopItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ShopItemViewHolder, position: Int) {
        holder.bindView(items[holder.adapterPosition])
        // The tag holds an index rather than the Shop, so it is resolved against items at click
        // time. refreshShops rebinds every row through notifyDataSetChanged, which keeps the tags
        // in step with the new list.
        holder.itemView.tag = holder.adapterPosition
        holder.itemView.setOnClickListener(onItemClickListener)
    }

    private val onItemClickListener = View.OnClickListener { v ->
        val index = v.tag as Int
        val shop = this.items[index]
        // Clicks before a listener is attached are ignored
        if (::shopClickListener.isInitialized) {
            shopClickListener.onShopClicked(shop)
        }
    }

    fun refreshShops(shopList: List<Shop>) {
        items.clear()
        items.addAll(shopList)
        this.notifyDataSetChanged()
    }
}
