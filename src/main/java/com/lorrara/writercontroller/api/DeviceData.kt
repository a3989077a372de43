/*
 * Wraps a device list, which is empty when no list is passed in.
 */
package com.lorrara.writercontroller.api

data class DeviceData(
        val devices: List<Device> = emptyList()
)
