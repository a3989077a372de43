/*
 * Replaces the GATT link's radio (Robolectric's ShadowBluetoothGatt connects to nobody and leaves
 * writes unanswered) with a link to a FakeWriter: connecting succeeds while the writer is in range,
 * discovery finds its service, reads answer its info and writes are acknowledged, or refused, by
 * the writer. Like the radio, it answers on its own thread.
 */
package com.lorrara.stubs.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class ShadowWriterGatt : ShadowBluetoothGatt() {
    private lateinit var writer: FakeWriter
    private lateinit var gatt: BluetoothGatt

    fun link(writer: FakeWriter, gatt: BluetoothGatt) {
        this.writer = writer
        this.gatt = gatt
        addDiscoverableService(writer.service())
        radio.execute {
            if (writer in ShadowWriterScanner.inRange) connect()
            else gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    @Implementation
    override fun discoverServices(): Boolean {
        if (!isConnected) return false
        radio.execute { super.discoverServices() }
        return true
    }

    override fun writeIncomingCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val frame = characteristic.value
        if (!isConnected || frame == null) return false
        radio.execute {
            gattCallback.onCharacteristicWrite(gatt, characteristic,
                    if (writer.receive(frame)) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE)
        }
        return true
    }

    override fun readIncomingCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (!isConnected) return false
        radio.execute {
            characteristic.value = writer.info()
            super.readIncomingCharacteristic(characteristic)
        }
        return true
    }

    companion object {
        private val radio = Executors.newSingleThreadExecutor { Thread(it, "writer radio").apply { isDaemon = true } }
    }
}
