package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult
import io.reactivex.functions.Function

internal class WriterPresenterScanDevicesClosure3(private val runner:(List<ScanResult>)->Unit) : Function<List<ScanResult>, Unit> {
            override fun  apply(list:List<ScanResult>) {
                runner(
                    list
                )
            }
        }
