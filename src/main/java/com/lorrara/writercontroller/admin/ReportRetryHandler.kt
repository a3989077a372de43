/*
 * Shaped for RxJava retryWhen: each error is flat-mapped through RetryAfterSecond, and each value
 * that emits triggers a resubscription.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object ReportRetryHandler : Function<Observable<Throwable>, ObservableSource<*>?> {
    override fun apply(attempt: Observable<Throwable>): Observable<Long> {
        return attempt.flatMap(RetryAfterSecond)
    }
}
