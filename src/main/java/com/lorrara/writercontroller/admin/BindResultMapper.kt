/*
 * Maps a Response to true when it succeeded; otherwise throws IllegalStateException carrying
 * resultDescription, so the stream ends in an error.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Response

import io.reactivex.functions.Function

internal object BindResultMapper : Function<Response, Boolean> {
  override fun apply(response: Response): Boolean {
    if (response.isSuccess) {
      return true
    } else {
      throw IllegalStateException(response.resultDescription)
    }
  }
}
