/*
 * Maps every Throwable to one delayed signal, so the wait is the same whatever error occurred.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

internal object RetryAfterSecond : Function<Throwable, Observable<Long>> {
        override fun apply(t: Throwable): Observable<Long> {
            // Emits 0L once after one second, then completes.
            return Observable.timer(1, TimeUnit.SECONDS)
        }
    }
