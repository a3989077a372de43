/*
 * Callback that receives the Shop a user tapped in the shop list.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Shop

interface ShopClickListener {
    fun onShopClicked(shop: Shop)
}
