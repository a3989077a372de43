/*
 * Shows the device-type menu screen: it sets the Home menu title, fills the list with
 * DeviceTypeListAdapter and registers itself as that adapter's click listener. A TV tap pushes
 * TvListController and a writer tap pushes ShopListController, both with fading push and pop
 * transitions.
 */
package com.lorrara.writercontroller.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.common.BaseController
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.controller_device_type.*
import org.koin.standalone.get

class DeviceTypeListController : BaseController(), DeviceClickListener {

    private val adapter = DeviceTypeListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.controller_device_type, container, false)
    }

    override fun onViewCreated(view: View) {
        (activity as Home).showMenu(view.context.getString(R.string.DEVICE_TYPE))
        deviceTypeList.layoutManager = get<LinearLayoutManager>()
        deviceTypeList.adapter = adapter
        // Row taps reach onTvClicked or onWriterClicked only once this is set, since the adapter
        // ignores clicks while its listener is uninitialized.
        adapter.deviceClickListener = this
    }

    override fun onTvClicked() {
        router.pushController(RouterTransaction
                .with(TvListController())
                .pushChangeHandler(FadeChangeHandler(true))
                .popChangeHandler(FadeChangeHandler(true))
                .tag("WriterListController")
        )
    }

    override fun onWriterClicked() {
        router.pushController(RouterTransaction
                .with(ShopListController())
                .pushChangeHandler(FadeChangeHandler(true))
                .popChangeHandler(FadeChangeHandler(true))
                .tag("WriterListController")
        )
    }
}
