/*
 * Passes each device list from the stream straight to controller.refreshWriters.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Device
import io.reactivex.functions.Consumer

internal class WriterListConsumer(private val controller: WriterListController) : Consumer<List<Device>> {
    override fun accept(list:List<Device>) {
        controller.refreshWriters(
            list
        )
    }
}
