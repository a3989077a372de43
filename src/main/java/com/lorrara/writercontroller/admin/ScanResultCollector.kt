/*
 * Scan callback that adds a result to deviceList only when deviceFilter returns true for the
 * result and the list so far; a scan failure is only logged.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult
import com.lorrara.common.Callback
import com.lorrara.common.Error
import timber.log.Timber

class ScanResultCollector(private val deviceFilter: (ScanResult, ArrayList<ScanResult>) -> Boolean, private val deviceList: ArrayList<ScanResult>) : Callback<ScanResult> {
    override fun onSuccess(data:ScanResult) {
        if(deviceFilter(data,deviceList)) {
            deviceList.add(data)
        }
    }

    override fun onFailed(err:Error) {
        Timber.i(
            err.message
        )
    }
}
