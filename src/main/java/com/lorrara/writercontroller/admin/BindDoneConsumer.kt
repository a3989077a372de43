/*
 * Consumer for a Unit result that does nothing with the value.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal object BindDoneConsumer : Consumer<Unit> {
  override fun accept(u: Unit) {}
}
