/*
 * Drives BleScanner against a shadowed scanner with one writer placed in range, and collects every
 * callback as a string in reports. scan delivers each result as its toString text, and a second
 * scan while one is running adds nothing. stopScan unregisters the scan callback, so a later scan
 * reports again. A failure raised through the shadow arrives as an Error with the message "ble
 * scan failed".
 */
package com.lorrara.common

import android.bluetooth.BluetoothManager
import com.lorrara.stubs.ble.FakeWriter
import com.lorrara.stubs.ble.ShadowWriterScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWriterScanner::class])
class BleScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val reports = ArrayList<String>()
    private val callback = object : Callback<String> {
        override fun onSuccess(text: String) { reports.add(text) }
        override fun onFailed(error: Error) { reports.add("failed: ${error.message}") }
    }

    @Test
    fun scanReportsEachResultAsTextUntilStopped() {
        // The writer has to be in range before scan runs, because the report count is checked
        // straight after scan with no looper idle in between.
        FakeWriter("5f0a00000000000000000001", "A4:CF:12:00:00:01").inRange()
        assertTrue(BleScanner.openBle(app))
        assertTrue(adapter.isEnabled)
        BleScanner.scan(callback)
        assertEquals(1, reports.size)
        assertTrue(reports[0], reports[0].startsWith("ScanResult{") && reports[0].contains(":00:01"))
        BleScanner.scan(callback) // one scan at a time: a second call starts nothing
        assertEquals(1, reports.size)

        BleScanner.stopScan()
        // An empty callback list shows that stopScan unregistered the callback with the scanner,
        // not just cleared a flag.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        BleScanner.scan(callback)
        assertEquals(2, reports.size)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        assertEquals("failed: ble scan failed", reports.last())
        BleScanner.stopScan()
    }
}
