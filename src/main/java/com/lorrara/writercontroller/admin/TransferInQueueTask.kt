/*
 * Drives a batch over the scanned writers with one suspend runner call per device, and marks each
 * writer connecting, then success or error, through presenter.updateWriterStatus. The inProgress
 * and onFinished callbacks always run on Dispatchers.Main, while the runner and the status updates
 * run in the caller's context.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.le.ScanResult
import com.lorrara.writercontroller.api.STATUS_CONNECTING
import com.lorrara.writercontroller.api.STATUS_ERROR
import com.lorrara.writercontroller.api.STATUS_SUCCESS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Runs [runner] on each device one after another, reporting progress and the final result on the main thread.
 */
internal class TransferInQueueTask(
    private val presenter: WriterPresenter,
    private val deviceList: List<ScanResult>,
    val onFinished: (Int, Int) -> Unit,
    val inProgress: (Int, Int) -> Unit,
    private val runner: suspend (ScanResult) -> Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list skips every status update but still reports 0 of 0.
        if (deviceList.isEmpty()) {
            withContext(Dispatchers.Main, EmptyQueueFinisher(onFinished))
            return
        }

        val totalCount = deviceList.size
        var successCount = 0
        var finishedCount = 0
        deviceList.forEach {
            Timber.d("transferInQueue start $it")
            // It is counted before the runner, so inProgress gets the 1-based position of the
            // device being started: three devices give 1/3, 2/3 and 3/3.
            finishedCount++

            presenter.updateWriterStatus(it, STATUS_CONNECTING)
            withContext(Dispatchers.Main) { inProgress(finishedCount, totalCount) }

            // Devices run strictly one after another; a runner that throws ends the loop, and
            // onFinished is not called.
            val ok = runner(it)
            if (ok) {
                successCount++
                presenter.updateWriterStatus(it, STATUS_SUCCESS)
            } else {
                presenter.updateWriterStatus(it, STATUS_ERROR)
            }
        }

        withContext(Dispatchers.Main) {
            Timber.d("transferInQueue onFinished")
            onFinished(successCount, totalCount)
        }
    }
}
