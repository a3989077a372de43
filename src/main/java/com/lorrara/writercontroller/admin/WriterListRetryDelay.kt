/*
 * Writer list retry delay: every error maps to one timer emission after 200 ms, regardless of the
 * error's type.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

internal object WriterListRetryDelay : Function<Throwable, ObservableSource<Long>> {
  override fun apply(it: Throwable): ObservableSource<Long> {
    return Observable.timer(200, TimeUnit.MILLISECONDS)
  }
}
