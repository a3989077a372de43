/*
 * Checks the response to a DM hardware version update: success is logged and yields true, failure
 * throws IllegalStateException with resultDescription.
 */
package com.lorrara.writercontroller.admin

import android.util.Log

import com.lorrara.writercontroller.api.Response

import io.reactivex.functions.Function

internal object DmHardwareVersionResultMapper : Function<Response, Boolean> {
  override fun apply(response: Response): Boolean {
    if (response.isSuccess) {
      Log.i("WriterPresenter", "updateDmHardwareVersion succeed")
    } else {
      throw IllegalStateException(response.resultDescription)
    }
    return true
  }
}
