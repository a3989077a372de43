/*
 * Logs a failure through Timber, then passes its message to onError, or an empty string when the
 * message is null.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

import timber.log.Timber

internal class BindFailureConsumer(
  private val onError: (String) -> Unit
) : Consumer<Throwable> {

  override fun accept(e: Throwable) {
    Timber.i(e)
    onError.invoke(e.message ?: "")
  }
}
