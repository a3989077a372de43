/*
 * Checks BleAdvertiser's static controls under Robolectric. After openBle succeeds,
 * startAdvertising renames the adapter to the given bytes and registers one advertisement, and the
 * shadow's request count shows when advertising is live. A second start is ignored until
 * stopAdvertising brings the count back to zero. A one-byte payload then renames the adapter
 * without advertising.
 */
package com.lorrara.common

import android.bluetooth.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleAdvertiserTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    @Test
    fun startAdvertisingNamesTheAdapterAndAdvertisesUntilStopped() {
        assertTrue(BleAdvertiser.openBle(app))
        BleAdvertiser.startAdvertising("\u0034\u0012lorrara".toByteArray())
        assertEquals("\u0034\u0012lorrara", adapter.name)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        assertEquals(1, advertiser.advertisementRequestCount)
        // isAdvertising is read from a fresh instance and still reports true, so the flag is
        // shared across instances rather than held by one object.
        assertTrue(BleAdvertiser().isAdvertising)
        BleAdvertiser.startAdvertising("again".toByteArray()) // ignored until stopped
        assertEquals(1, advertiser.advertisementRequestCount)

        BleAdvertiser.stopAdvertising()
        assertEquals(0, advertiser.advertisementRequestCount)
        assertFalse(BleAdvertiser().isAdvertising)
        BleAdvertiser.startAdvertising("x".toByteArray()) // too short: names the adapter only
        assertEquals("x", adapter.name)
        assertEquals(0, advertiser.advertisementRequestCount)
        assertFalse(BleAdvertiser().isAdvertising)
    }
}
