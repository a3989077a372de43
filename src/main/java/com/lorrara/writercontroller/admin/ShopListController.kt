/*
 * Shows the shop list screen. When the view is created it passes the restaurant-list title to
 * Home.showBackup, attaches a ShopListAdapter to the RecyclerView, shows a loading spinner and
 * asks ShopListPresenter for shops. The presenter later calls onQueryShopsSuccess or
 * onQueryShopsError on the main thread. Each of these hides the spinner, then either fills the
 * list, toasts an empty-list message or toasts the error. Tapping a shop pushes
 * WriterListController, the home menu item pops this screen, and onDestroy disposes the
 * presenter's pending request.
 */
package com.lorrara.writercontroller.admin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.api.Shop
import com.lorrara.writercontroller.common.BaseController
import org.koin.standalone.get
import org.koin.standalone.inject

class ShopListController : BaseController(), ShopClickListener {

    private val presenter by inject<ShopListPresenter>()
    private val adapter = ShopListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.controller_shop_list, container, false)
    }

    override fun onViewCreated(view: View) {
        val home = activity as Home
        home.showBackup(get<Context>().getString(R.string.RESTAURANT_LIST))
        // Without this, onOptionsItemSelected is not called for the toolbar home item, so the back
        // arrow would not pop the screen.
        setHasOptionsMenu(true)
        containerView.findViewById<RecyclerView>(R.id.shopList).layoutManager = get<LinearLayoutManager>()
        containerView.findViewById<RecyclerView>(R.id.shopList).adapter = adapter

        // The listener is registered before shops arrive, so every row the adapter binds already
        // forwards taps to onShopClicked.
        adapter.shopClickListener = this

        // The spinner stays visible until one of the presenter callbacks hides it.
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).show()
        presenter.queryShops(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                router.popCurrentController()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun onQueryShopsSuccess(shops: List<Shop>) {
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
        containerView.findViewById<RecyclerView>(R.id.shopList).visibility = View.VISIBLE
        // On an empty result the adapter is not refreshed, so it keeps whatever rows it already
        // had and the user only sees the toast.
        if (shops.isNotEmpty()) {
            adapter.refreshShops(shops)
        } else {
            // activity is null once the controller is detached, and then the toast is skipped.
            activity?.also {
                Toast.makeText(it, it.getString(R.string.W_ADMIN_SHOP_LIST_EMPTY), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun onQueryShopsError(error: String?) {
        containerView.findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
        // INVISIBLE hides any rows from an earlier load but keeps the list's layout space.
        containerView.findViewById<RecyclerView>(R.id.shopList).visibility = View.INVISIBLE
        activity?.also {
            Toast.makeText(it, error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onShopClicked(shop: Shop) {
        // The tag names this transaction in the router's backstack, and fade handlers animate both
        // the push and the later pop.
        router.pushController(RouterTransaction.with(WriterListController(shop))
                .pushChangeHandler(FadeChangeHandler(true))
                .popChangeHandler(FadeChangeHandler(true))
                .tag("WriterListController"))
    }
}
