/*
 * Exercises DownloadUtil against FakeServer through a shadowed DownloadManager. download returns
 * the id at once and later reports either a Download record or an Error through the callback, and
 * query and remove then act on that id. DownloadUtil and FileUpdater each keep one instance in a
 * static field. Every test therefore clears those fields first, so the instance it gets is bound
 * to its own Application.
 */
package com.lorrara.common

import android.app.DownloadManager
import android.database.Cursor
import android.net.Uri
import com.lorrara.stubs.download.ShadowHostDownloadManager
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.TestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** DownloadUtil and FileUpdater are singletons holding the Application of the test that made them. */
internal fun forgetSingletons() = listOf(DownloadUtil::class.java, FileUpdater::class.java)
        .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }

/** The download service, keeping each cursor it hands out so a test can see that it was closed. */
@Implements(DownloadManager::class)
class CursorKeepingDownloadManager : ShadowHostDownloadManager() {
    /**
     * Keeps every cursor handed out so a test can check that util.query closed it. The list is
     * static and outlives each call, so tests clear it before the call they examine.
     */
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = super.query(query).also { cursors += it }

    companion object {
        val cursors = mutableListOf<Cursor>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CursorKeepingDownloadManager::class, ShadowHostDownloadManager.Request::class])
class DownloadUtilTest {
    private lateinit var server: FakeServer
    private lateinit var util: DownloadUtil

    @Before
    fun setUp() {
        server = FakeServer.start()
        // Must run before getInstance, otherwise getInstance would hand back the instance built by
        // an earlier test.
        forgetSingletons()
        util = DownloadUtil.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the id from util.download at once; results only fill after the download finishes, so
     * callers wait with idleUntil.
     */
    private fun start(file: String, results: MutableList<Any>) =
            util.download("${server.baseUrl()}/files/$file", "local-$file", "title $file", "desc", object : Callback<DownloadUtil.Download> {
                override fun onSuccess(t: DownloadUtil.Download) { results += t }
                override fun onFailed(error: Error) { results += error }
            })

    @Test
    fun downloadReportsTheFinishedFileThenQueryAndRemove() {
        val results = mutableListOf<Any>()
        val id = start("writer-1.0.3-rom.bin", results)
        idleUntil { results.isNotEmpty() }

        val download = results.single() as DownloadUtil.Download
        assertEquals(id, download.id)
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, download.status)
        assertEquals("title writer-1.0.3-rom.bin", download.title)
        assertEquals(700, download.totalBytes)
        assertEquals(100, download.progress)
        val file = File(Uri.parse(download.storeUri).path!!)
        assertEquals("local-writer-1.0.3-rom.bin", file.name)
        assertEquals(700L, file.length())
        // Cleared so that the single cursor left afterwards is the one this query opened.
        CursorKeepingDownloadManager.cursors.clear()
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, util.query(id).status)
        assertTrue(CursorKeepingDownloadManager.cursors.single().isClosed)

        // After remove reports 1 for this id, query finds nothing and the stored file is gone from
        // disk.
        assertEquals(1, util.remove(id))
        assertNull(util.query(id))
        assertFalse(file.exists())
    }

    @Test
    fun aMissingFileIsReportedAsAnError() {
        val results = mutableListOf<Any>()
        val id = start("missing.bin", results)
        idleUntil { results.isNotEmpty() }

        val error = results.single() as Error
        // A missing file reports the HTTP status as the message and the download id in data1,
        // which lets a caller match the failure to its request.
        assertEquals("404", error.message)
        assertEquals(id, error.data1)
        assertEquals(DownloadManager.STATUS_FAILED, util.query(id).status)
    }

    @Test
    fun downloadsAtOnceAndAfterwardsAllReport() {
        val results = mutableListOf<Any>()
        start("writer-1.0.3-rom.bin", results)
        start("writercontroller-5.apk", results)
        idleUntil { results.size == 2 }
        start("writer-1.0.3-rom.bin", results)
        idleUntil { results.size == 3 }

        // Sorted because the two concurrent downloads can finish in either order. The third report
        // shows that finished downloads don't block a later one.
        assertEquals(listOf(300, 700, 700), results.map { (it as DownloadUtil.Download).totalBytes }.sorted())
    }
}
