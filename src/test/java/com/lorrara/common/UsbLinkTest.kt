package com.lorrara.common

import android.app.Application
import android.os.Looper
import com.lorrara.stubs.usb.ShadowUsbCableConnection
import com.lorrara.stubs.usb.ShadowUsbCableManager
import com.lorrara.stubs.usb.UsbCable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** L3 + L4: UsbHostUtil and UsbDeviceUtil paired over the USB cable stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowUsbCableManager::class, ShadowUsbCableConnection::class])
class UsbLinkTest {
    private class Got : Callback<String> {
        val values = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<Error>()
        val error get() = errors.lastOrNull()
        override fun onSuccess(t: String) { values += t }
        override fun onFailed(error: Error) { errors += error }
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun hostAndAccessoryPairAndPassCommandsAndFiles() {
        val context = RuntimeEnvironment.getApplication()
        UsbCable.plugIn()
        val atHost = Got()
        val host = UsbHostUtil.getInstance(context)
        host.setReadCallback(atHost)
        host.initUsbData()
        shadowOf(Looper.getMainLooper()).idle()
        // The peer re-enumerates in accessory mode; the host looks again after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val atDevice = Got()
        val device = UsbDeviceUtil.getInstance(context)
        device.setReadCallback(atDevice)
        val received = File(context.filesDir, "received.bin")
        device.setFile(received)
        assertTrue("accessory not found", device.initUsbData())
        shadowOf(Looper.getMainLooper()).idle()

        host.sendCommand("to accessory")
        until("command at the accessory") { "to accessory" in atDevice.values }
        device.sendCommand("to host")
        until("command at the host") { "CMD_PREFIXto host" in atHost.values }

        // 318 packets: the one-byte packet index wraps, and the last packet is short.
        val sent = File(context.filesDir, "sent.bin")
        sent.writeBytes(ByteArray(20_000) { (it * 31 + it / 251).toByte() })
        val missing = Got()
        host.sendFile(File(context.filesDir, "missing.bin"), missing)
        assertEquals("File not found.", missing.error?.message)
        val ok = Got()
        host.sendFile(sent, ok)
        until("MD5_OK") { ok.values.isNotEmpty() || ok.error != null }
        assertEquals(listOf(""), ok.values)
        assertArrayEquals(sent.readBytes(), received.readBytes())

        // The file changes after its MD5 was taken, so what arrives does not match it.
        val failed = Got()
        host.sendFile(sent, failed)
        RandomAccessFile(sent, "rw").use { it.write(ByteArray(64)) }
        until("MD5_FAILED") { failed.error != null || failed.values.isNotEmpty() }
        assertEquals("md5 failed.", failed.error?.message)

        // The main thread is busy as the packets follow the start marker: they still reach the file.
        val busy = Got()
        host.sendFile(sent, busy)
        Thread.sleep(600)
        until("MD5 after a busy start") { busy.values.isNotEmpty() || busy.error != null }
        assertEquals(listOf(""), busy.values)
        assertArrayEquals(sent.readBytes(), received.readBytes())

        // Pulling the cable ends the accessory's read thread, and a file sent then fails once.
        UsbCable.unplug()
        until("the accessory's read thread to end") {
            Thread.getAllStackTraces().keys.none { it.javaClass.name.endsWith("UsbDeviceUtil\$CommThread") }
        }
        val lost = Got()
        host.sendFile(sent, lost)
        until("the failure") { lost.error != null }
        Thread.sleep(300)
        assertEquals(1, lost.errors.size)

        device.close()
        host.quit()
        UsbCable.unplug()
    }
}
