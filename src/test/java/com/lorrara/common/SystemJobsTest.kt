/*
 * Checks helpers that act on the system. These are InstallUtil's pm output, MEAlarmHelper's alarms
 * as the AlarmManager shadow records them, and SystemUtils' shutdown intent, process killing,
 * reboot and shell commands. It also covers AdbUtils reading and flipping the ADB_ENABLED global
 * setting. Each effect is read back from Robolectric shadows or the file system.
 */
package com.lorrara.common

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import java.io.File

/** L7 install, L9 alarms, L10 system actions, L11 adb. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Target for the alarms; the test only inspects their pending intents and never fires them.
     */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    @Test
    fun installFileReturnsPmOutput() {
        File(Environment.getExternalStorageDirectory(), "app.apk").writeText("apk")
        // An existing file gives pm's success text with or without a named installer. A missing
        // file gives the failure line, returned as raw text rather than thrown.
        assertEquals("\nSuccess\n", InstallUtil.installFile("app.apk"))
        assertEquals("\nSuccess\n", InstallUtil.installFile("app.apk", "com.lorrara.installer"))
        assertEquals("Failure [INSTALL_FAILED_INVALID_URI]\n\n", InstallUtil.installFile("gone.apk"))
    }

    @Test
    fun alarmsAreSetRepeatedAndCancelled() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        MEAlarmHelper.setAlarm(3_000L, Receiver::class.java, 1, context)
        MEAlarmHelper.setAlarm(4_000L, 60_000L, Receiver::class.java, 2, context)
        // Set again under the same ids: each alarm moves, and its broadcast carries the time last set.
        MEAlarmHelper.setAlarm(5_000L, Receiver::class.java, 1, context)
        MEAlarmHelper.setAlarm(9_000L, 60_000L, Receiver::class.java, 2, context)
        // Sorted by trigger time, so once is the one-shot alarm at 5000 and repeating is the one
        // at 9000. Four set calls leave only two alarms because the ids repeat.
        val (once, repeating) = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(AlarmManager.RTC_WAKEUP, once.type)
        assertEquals(0L, once.intervalMs)
        val fired = shadowOf(once.operation).savedIntent
        assertEquals(Receiver::class.java.name, fired.component!!.className)
        assertEquals(5_000L, fired.getLongExtra(MEAlarmHelper.ALARM, 0))
        assertEquals(9_000L, repeating.triggerAtMs)
        assertEquals(60_000L, repeating.intervalMs)
        assertEquals(9_000L, shadowOf(repeating.operation).savedIntent.getLongExtra(MEAlarmHelper.ALARM, 0))

        // Cancelling with the one-shot alarm's last time, class and id 1 removes only that alarm.
        MEAlarmHelper.cancelAlarm(5_000L, Receiver::class.java, 1, context)
        assertEquals(listOf(9_000L), alarms.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun systemActions() {
        SystemUtils.shutdown(context)
        val shutdown = shadowOf(context).nextStartedActivity
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shutdown.action)
        // KEY_CONFIRM false asks for shutdown without a confirmation dialog.
        assertFalse(shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true))

        val am = context.getSystemService(ActivityManager::class.java)
        shadowOf(am).setProcesses(listOf("com.other" to 11, "com.target" to 12, "com.target" to 13).map { (name, id) ->
            ActivityManager.RunningAppProcessInfo(name, id, null)
        })
        SystemUtils.killProcessByPackageName(context, "com.target")
        // Only pid 12 is killed even though pid 13 has the same package name, so the kill stops at
        // the first matching process.
        assertEquals(listOf(false, true, false), listOf(11, 12, 13).map { ShadowProcess.wasKilled(it) })

        SystemUtils.reboot(context, "update")
        assertEquals(listOf("update"), shadowOf(context.getSystemService(PowerManager::class.java)).rebootReasons)

        val made = File(tmp.root, "made")
        SystemUtils.runCmd("touch " + made.path)
        assertTrue(made.exists())
        assertEquals("one two\n", SystemUtils.runCmdWithResult("echo one two"))
        // A command that can't run yields an empty string rather than an exception.
        assertEquals("", SystemUtils.runCmdWithResult("no-such-command-here"))
    }

    @Test
    fun adbIsSwitchedToggledAndRead() {
        val cr = context.contentResolver
        Settings.Global.putString(cr, Settings.Global.ADB_ENABLED, null)
        // With the setting cleared, isAdbOpen throws instead of answering false. switchAdb returns
        // false and leaves the setting absent.
        assertThrows(Settings.SettingNotFoundException::class.java) { AdbUtils.isAdbOpen(context) }
        assertFalse(AdbUtils.switchAdb(context))
        assertThrows(Settings.SettingNotFoundException::class.java) { AdbUtils.isAdbOpen(context) }

        AdbUtils.switchAdb(true, context)
        assertTrue(AdbUtils.isAdbOpen(context))
        // The one-argument switchAdb toggles the setting and returns the new state: from on it
        // gives false and turns ADB off, and the next call gives true.
        assertFalse(AdbUtils.switchAdb(context))
        assertFalse(AdbUtils.isAdbOpen(context))
        assertTrue(AdbUtils.switchAdb(context))
        AdbUtils.switchAdb(false, context)
        assertFalse(AdbUtils.isAdbOpen(context))
    }
}
