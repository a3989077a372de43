/*
 * Replaces the phone's BLE scan (Robolectric's ShadowBluetoothLeScanner reports only results a
 * test added by hand): a scan reports each FakeWriter placed in range.
 */
package com.lorrara.stubs.ble

import android.app.Application
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner

@Implements(BluetoothLeScanner::class)
class ShadowWriterScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        for (writer in inRange) {
            val result = ScanResult(writer.device, null, -60, SystemClock.elapsedRealtimeNanos())
            if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    companion object {
        private val writers = WeakHashMap<Application, MutableList<FakeWriter>>()

        /** The writers in range of this run's phone (each test has its own application). */
        val inRange: MutableList<FakeWriter>
            get() = synchronized(writers) { writers.getOrPut(RuntimeEnvironment.getApplication()) { CopyOnWriteArrayList() } }
    }
}
