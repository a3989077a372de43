/*
 * Runs FileUpdater.download against FakeServer and records each outcome as one line in results.
 * The results list is a CopyOnWriteArrayList because reports may arrive off the test thread. A
 * version below the server's leads to a download into external storage. The server's own version
 * is turned away, and a call made while a download runs fails at once.
 */
package com.lorrara.common

import android.os.Environment
import com.lorrara.stubs.download.ShadowHostDownloadManager
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.TestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostDownloadManager::class, ShadowHostDownloadManager.Request::class])
class FileUpdaterTest {
    private lateinit var server: FakeServer
    private lateinit var updater: FileUpdater
    private val results = CopyOnWriteArrayList<String>()
    private val callback = object : Callback<String> {
        override fun onSuccess(t: String) { results += "ok $t" }
        override fun onFailed(error: Error) { results += "failed ${error.message}" }
    }

    @Before
    fun setUp() {
        server = FakeServer.start()
        forgetSingletons()
        updater = FileUpdater.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    private fun info(version: Int) = FileUpdater.DownloadInfo("writercontroller", version, "release", "update.apk", "新版本")

    @Test
    fun downloadsANewerVersionAndTurnsAwayASecondCallMeanwhile() {
        updater.download(info(3), callback)
        updater.download(info(3), callback)
        idleUntil { results.size == 2 }

        // The second call fails immediately while the first is still under way, which is why its
        // failure comes before the success.
        assertEquals(listOf("failed Downloading, wait.", "ok writercontroller"), results)
        assertEquals(300L, File(Environment.getExternalStorageDirectory(), "update.apk").length())
    }

    @Test
    fun theLatestVersionNeedsNoUpdateAndFreesTheUpdater() {
        updater.download(info(5), callback)
        idleUntil { results.size == 1 }
        // This succeeding shows that the "no need to update" answer frees the updater. A busy
        // updater would answer "Downloading, wait.", and version 4 is below the server's 5.
        updater.download(info(4), callback)
        idleUntil { results.size == 2 }

        assertEquals(listOf("failed No need to update: server 5 user 5", "ok writercontroller"), results)
    }
}
