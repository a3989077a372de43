/*
 * Callback for a tap on the TV or the writer row of the device-type list.
 */
package com.lorrara.writercontroller.admin

interface DeviceClickListener {
    fun onTvClicked()
    fun onWriterClicked()
}
