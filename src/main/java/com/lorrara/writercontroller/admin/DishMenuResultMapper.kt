/*
 * Unwraps the packet list from a successful MenuResponse; an unsuccessful one is turned into
 * IllegalStateException with its resultDescription.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.MenuResponse

import io.reactivex.functions.Function

internal object DishMenuResultMapper : Function<MenuResponse, List<String>> {
  override fun apply(response: MenuResponse): List<String> {
    if (response.isSuccess) {
      return response.data.packets
    } else {
      throw IllegalStateException(response.resultDescription)
    }
  }
}
