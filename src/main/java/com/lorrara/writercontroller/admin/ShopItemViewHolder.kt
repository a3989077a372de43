/*
 * Holds one shop row and fills its two text views from a Shop.
 */
package com.lorrara.writercontroller.admin

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrara.writercontroller.api.Shop
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_shop_item.view.*

class ShopItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bindView(item: Shop) {
        // The title shows the alphabet in parentheses and then the name, so alphabet A and name
        // Store give "(A) Store".
        containerView.shopId.text = "(${item.alphabet}) ${item.name}"
        containerView.status.text = "共有${item.cardWriterInfo.count}个写盘器"
    }
}
