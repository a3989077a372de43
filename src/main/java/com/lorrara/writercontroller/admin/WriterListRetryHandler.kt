/*
 * Maps each writer list error to a 200 ms timer, giving one delayed signal per failure with no cap
 * on attempts.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object WriterListRetryHandler :
  Function<Observable<Throwable>, ObservableSource<*>> {

  override fun apply(attempt: Observable<Throwable>): ObservableSource<Long> {
    return attempt.flatMap(WriterListRetryDelay)
  }
}
