/*
 * Extracts the device list from a successful DeviceResponse; otherwise throws
 * IllegalStateException with resultDescription, so no list is returned for a failed response.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.DeviceResponse

import io.reactivex.functions.Function

internal object WriterListResultMapper : Function<DeviceResponse, List<Device>> {
  override fun apply(response: DeviceResponse): List<Device> {
    if (response.isSuccess) {
      return response.data.devices
    } else {
      throw IllegalStateException(response.resultDescription)
    }
  }
}
