/*
 * Adapts presenter.trySyncMenu to the suspend step type that takes one scanned writer and returns
 * success.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult

internal class SyncMenuRunner(private val presenter: WriterPresenter) : suspend (ScanResult) -> Boolean {
    override suspend operator fun invoke(result:ScanResult):Boolean {
        return presenter.trySyncMenu(
            result
        )
    }
}
