/*
 * Handles the info read that comes before the file pack is sent. A short reply, a version at or
 * above presenter.romVersionCode or an empty pack sets isSuccess false; otherwise the pack goes
 * over the same connection and its outcome is recorded. Every path ends by disconnecting.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.common.Callback
import com.lorrara.common.Error
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

class SyncRomCallback internal constructor(
    private val presenter: WriterPresenter,
    private val isSuccess: AtomicReference<Boolean?>,
    private val bleConnection: BleConnection
) : Callback<ByteArray> {
    override fun onSuccess(info: ByteArray) {
        // At least 23 bytes are needed, because the version comes from offsets 15 through 22.
        if (info.size < 23) {
            isSuccess.set(false)
            bleConnection.disconnect()
            return
        }
        // Eight bytes from offset 15, least significant first: bytes 05 00 00 00 00 00 00 00 give
        // version 5.
        val byteBuffer = ByteBuffer.wrap(info, 15, 8).order(ByteOrder.LITTLE_ENDIAN)
        val version = byteBuffer.long

        if (version >= presenter.romVersionCode) {
            isSuccess.set(false)
            bleConnection.disconnect()
            return
        }
        val pack = presenter.prepareFilePack()
        if (pack.isEmpty()) {
            isSuccess.set(false)
            bleConnection.disconnect()
            return
        }
        bleConnection.sendData(pack, object : Callback<ByteArray> {
            override fun onSuccess(data: ByteArray) {
                isSuccess.set(true)
                bleConnection.disconnect()
            }

            override fun onFailed(err: Error) {
                Timber.i("send data error ${err.message}")
                isSuccess.set(false)
                bleConnection.disconnect()
            }
        })
    }

    /**
     * A failed read leaves isSuccess as it was rather than setting it false.
     */
    override fun onFailed(err: Error) {
        Timber.i("read info error ${err.message}")
        bleConnection.disconnect()
    }
}
