/*
 * Runs one request at a time over a GATT link that is opened on the first request, and touches the
 * request state only under the object's lock. start stores the callback, packets and mode, and
 * onServicesDiscovered runs step for them. Each accepted write advances next and runs step again,
 * until answer delivers the single result. Once disconnect completes closed, connection-state
 * events are ignored, so no reconnect follows.
 */
package com.lorrara.writercontroller.admin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import com.lorrara.common.Callback
import com.lorrara.common.CheckSumCalculator
import com.lorrara.common.Error
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * The GATT link to one writer. It connects to the scanned writer (retrying [retryTimes] times),
 * then reads its info, initialises it or writes it the packets in order, and answers each request's
 * callback once; a packet the writer refuses fails the request. [await] returns once [disconnect]
 * has closed the link.
 */
class BleConnection(private val context: Context,
                    private val scanResult: ScanResult,
                    private val uuid: String,
                    private var retryTimes: Int) : BluetoothGattCallback() {
    private val closed = CompletableDeferred<Unit>()
    private var gatt: BluetoothGatt? = null
    private var ready = false
    /**
     * The pending request; answer clears it before calling it, so later events for the same
     * request are dropped.
     */
    private var callback: Callback<ByteArray>? = null
    private var packets: List<ByteArray> = emptyList()
    private var next = 0
    private var reading = false

    fun readInfo(callback: Callback<ByteArray>) = start(callback, emptyList(), true)

    fun sendData(data: List<ByteArray>, callback: Callback<ByteArray>) = start(callback, data, false)

    fun initWriter(callback: Callback<ByteArray>) {
        // The frame is INIT, a zero byte, the uuid length as one byte, then the uuid bytes: uuid
        // ab12 gives 8 bytes before the checksum. toByte keeps the low 8 bits, so a length of 300
        // is sent as 44.
        val frame = INIT + byteArrayOf(0, uuid.length.toByte()) + uuid.toByteArray()
        start(callback, listOf(frame + CheckSumCalculator.checksum(frame, 0, frame.size)), false)
    }

    suspend fun await() = closed.await()

    @Synchronized
    fun disconnect() {
        closed.complete(Unit)
        gatt?.disconnect()
        gatt?.close()
    }

    @Synchronized
    private fun start(callback: Callback<ByteArray>, data: List<ByteArray>, read: Boolean) {
        this.callback = callback
        packets = data
        next = 0
        reading = read
        val link = gatt
        if (link == null) {
            gatt = scanResult.device.connectGatt(context, false, this)
        } else if (ready) {
            step(link)
        }
    }

    @Synchronized
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (closed.isCompleted) return
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices()
            return
        }
        ready = false
        gatt.close()
        // retryTimes is read before it drops, so a value of 2 allows two reconnects and the third
        // loss fails the request; next restarts at the first packet.
        if (retryTimes-- > 0) {
            next = 0
            this.gatt = scanResult.device.connectGatt(context, false, this)
        } else {
            fail("连接写盘器失败")
        }
    }

    @Synchronized
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        ready = status == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICE) != null
        if (ready) step(gatt) else fail("写盘器没有数据服务")
    }

    @Synchronized
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                      status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) answer { onSuccess(characteristic.value) } else fail("读取写盘器信息失败")
    }

    @Synchronized
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                       status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return fail("写盘器未接受第${next + 1}个数据包")
        next++
        step(gatt)
    }

    private fun step(gatt: BluetoothGatt) {
        val service = gatt.getService(SERVICE)
        // With three packets it writes 0, 1 and 2, then next is 3 and the request answers with
        // packet 2; an empty list answers at once with an empty array.
        val sent = when {
            reading -> gatt.readCharacteristic(service.getCharacteristic(INFO))
            next < packets.size -> service.getCharacteristic(DATA).let {
                it.value = packets[next]
                gatt.writeCharacteristic(it)
            }
            else -> true.also { answer { onSuccess(packets.lastOrNull() ?: ByteArray(0)) } }
        }
        // false means the platform did not start the operation, so no callback would come to
        // finish the request.
        if (!sent) fail("与写盘器通信失败")
    }

    private fun answer(block: Callback<ByteArray>.() -> Unit) {
        val request = callback ?: return
        callback = null
        request.block()
    }

    private fun fail(message: String) = answer { onFailed(Error(message)) }

    companion object {
        @JvmField val SERVICE: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
        @JvmField val DATA: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        @JvmField val INFO: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        private val INIT = byteArrayOf(0x10, 0x01)
    }
}
