/*
 * Adapts a plain function to an RxJava Function: it passes the list to runner and returns Unit.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult
import io.reactivex.functions.Function

internal class ScanResultsRunner(private val runner: (List<ScanResult>) -> Unit) : Function<List<ScanResult>, Unit> {
    override fun  apply(list:List<ScanResult>) {
        runner(
            list
        )
    }
}
