/*
 * Passes true for a successful report response and throws IllegalStateException with
 * resultDescription otherwise, turning a failed report into a stream error.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Response

import io.reactivex.functions.Function

internal object ReportResultMapper : Function<Response, Boolean> {
  override fun apply(it: Response): Boolean {
    if (it.isSuccess) {
      return true
    } else {
      throw IllegalStateException(it.resultDescription)
    }
  }
}
