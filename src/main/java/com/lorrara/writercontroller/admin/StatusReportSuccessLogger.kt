/*
 * Logs one fixed debug line for each success value; the value itself is ignored.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object StatusReportSuccessLogger : Consumer<Boolean> {
    override fun accept(b:Boolean) {
        Timber.d(
            "report success"
        )
    }
}
