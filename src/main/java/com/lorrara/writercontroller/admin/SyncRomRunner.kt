/*
 * Adapts presenter.trySyncRom to the suspend step type that takes one scanned writer and returns
 * success.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult

internal class SyncRomRunner(private val presenter: WriterPresenter) : suspend (ScanResult) -> Boolean {
    override suspend operator fun invoke(result:ScanResult):Boolean {
        return presenter.trySyncRom(
            result
        )
    }
}
