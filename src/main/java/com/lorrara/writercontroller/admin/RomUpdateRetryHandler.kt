/*
 * Maps each ROM update error to a one-second timer, so every failure is answered by a delay, with
 * no upper limit on attempts.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object RomUpdateRetryHandler :
  Function<Observable<Throwable>, ObservableSource<*>> {

  override fun apply(attempts: Observable<Throwable>): ObservableSource<Long> {
    return attempts.flatMap(RomUpdateRetryDelay)
  }
}
