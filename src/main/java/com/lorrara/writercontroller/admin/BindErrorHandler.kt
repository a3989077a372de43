package com.lorrara.writercontroller.admin

// Reports the init failure and rolls the binding back.
internal class BindErrorHandler(
  private val outer: BindSuccessHandler
) : (String) -> Unit {

  override fun invoke(it: String) {
    outer.onError.invoke(it)
    outer.presenter.unbind(shop = outer.shop, code = outer.code)
  }
}
