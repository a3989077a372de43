/*
 * Once a bind call yields its Boolean, starts writer init through the presenter whatever that
 * value is; an init error goes to BindErrorHandler, which reports it and unbinds this shop and
 * code.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Shop

import io.reactivex.functions.Function

internal class BindSuccessHandler(
  val presenter: WriterPresenter,
  val code: String,
  val onSuccess: () -> Unit,
  val onError: (String) -> Unit,
  val shop: Shop
) : Function<Boolean, Unit> {

  override fun apply(it: Boolean) {
    presenter.startInitWriter(code, onSuccess, BindErrorHandler(this))
  }
}
