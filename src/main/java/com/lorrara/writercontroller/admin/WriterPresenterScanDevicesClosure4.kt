package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal object WriterPresenterScanDevicesClosure4 : Consumer<Unit> {
            override fun accept(unit:Unit) {
            }
        }
