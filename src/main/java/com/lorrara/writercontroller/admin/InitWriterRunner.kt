/*
 * Passes the scanned writers to presenter.transferInQueue with tryInitWriter for each device and
 * progress ignored. Only a single writer that is initialised counts as success; no writers,
 * several writers or a failure reach onError with a fixed message.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult

internal class InitWriterRunner(private val presenter: WriterPresenter, private val onSuccess: () -> Unit, private val onError: (String) -> Unit) : (List<ScanResult>) -> Unit {
    override fun invoke(list:List<ScanResult>) {
        presenter.transferInQueue(
            list,
            presenter::tryInitWriter,
            { _, _ -> },
            { successCount, totalCount ->
                if(totalCount == 1 && totalCount == successCount) {
                    onSuccess()
                } else {
                    onError(
                        "与写盘器通信失败，请将手机和写盘器保持近距离。"
                    )
                }
            }
        )
    }
}
