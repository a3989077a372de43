/*
 * Only logs each received throwable at info level through Timber.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object UnbindErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Timber.i(t)
    }
}
