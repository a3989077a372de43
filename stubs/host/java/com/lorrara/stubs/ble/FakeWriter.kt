/*
 * Stands in for a writer, the shop's BLE peripheral (a device: Robolectric has no BLE peer).
 * Placed in range it is found by the phone's scan under its name "dm" + id at its MAC
 * (ShadowWriterScanner), accepts the GATT link (ShadowWriterGatt), answers info with its firmware
 * version, and takes the init frame, menu packets and firmware frames, each checked against its CRC
 * (the firmware also against the MD5 and length in its header). It keeps what it received.
 */
package com.lorrara.stubs.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.lorrara.common.CheckSumCalculator
import com.lorrara.writercontroller.admin.BleConnection
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class FakeWriter(val id: String, val mac: String, @Volatile var version: Long = 0) {
    @Volatile var initialised = false
    val menu: MutableList<ByteArray> = CopyOnWriteArrayList()
    @Volatile var firmware: ByteArray? = null
    private var file: ByteArrayOutputStream? = null
    private var md5 = ""
    private var length = 0

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { d ->
        shadowOf(d).setName("dm$id")
        shadowOf(d).setGattConnectionInterceptor { Shadow.extract<ShadowWriterGatt>(it).link(this, it) }
    }

    /** Puts the writer in range of the phone's scans. */
    fun inRange() = apply { ShadowWriterScanner.inRange.add(this) }

    fun service() = BluetoothGattService(BleConnection.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(BleConnection.DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(BleConnection.INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
    }

    /** 23 bytes, the firmware version little-endian at offset 15. */
    fun info(): ByteArray = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN).putLong(15, version).array()

    /** Takes one frame (command 2, length 2, payload, CRC 4); false refuses it. */
    @Synchronized
    fun receive(frame: ByteArray): Boolean {
        val end = frame.size - 4
        if (end < 4 || short(frame, 2) != end - 4 ||
                !CheckSumCalculator.checksum(frame, 0, end).contentEquals(frame.copyOfRange(end, frame.size))) return false
        val payload = frame.copyOfRange(4, end)
        return when (short(frame, 0)) {
            0x1001 -> (String(payload) == id).also { initialised = initialised || it }
            0x1010 -> (payload.size == 36).also {
                md5 = String(payload, 0, 32)
                length = ByteBuffer.wrap(payload, 32, 4).int
                file = ByteArrayOutputStream()
            }
            0x1011 -> file?.write(payload) != null
            0x1012 -> file?.toByteArray().let { bytes ->
                file = null
                (bytes != null && bytes.size == length && String(CheckSumCalculator.encodeByMD5(bytes)) == md5)
                        .also { if (it) firmware = bytes }
            }
            else -> menu.add(frame)
        }
    }

    private fun short(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xff shl 8) or (bytes[at + 1].toInt() and 0xff)

    companion object {
        /** The writer whose uuid is "lorrara" + MAC + id. */
        fun of(uuid: String, version: Long = 0) = FakeWriter(uuid.substring(24), uuid.substring(7, 24).uppercase(), version)
    }
}
