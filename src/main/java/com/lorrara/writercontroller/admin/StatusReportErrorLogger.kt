/*
 * Error consumer that only logs the throwable at info level through Timber.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object StatusReportErrorLogger : Consumer<Throwable?> {
    override fun accept(e:Throwable?) {
        Timber.i(
            e
        )
    }
}
