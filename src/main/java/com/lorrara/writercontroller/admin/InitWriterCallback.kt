/*
 * Records the outcome of initialisation in the shared isSuccess reference and disconnects either
 * way, which completes the connection's await so the waiting caller resumes.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.common.Callback
import com.lorrara.common.Error
import java.util.concurrent.atomic.AtomicReference

class InitWriterCallback internal constructor(
    private val isSuccess: AtomicReference<Boolean?>,
    private val bleConnection: BleConnection
) : Callback<ByteArray> {
    override fun onSuccess(data: ByteArray) {
        isSuccess.set(true)
        bleConnection.disconnect()
    }

    override fun onFailed(err: Error) {
        isSuccess.set(false)
        bleConnection.disconnect()
    }
}
