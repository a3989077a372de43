/*
 * Consumer for a finished ROM update check; it ignores the Unit.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal object RomUpdateDoneConsumer : Consumer<Unit> {
  override fun accept(t: Unit) {}
}
