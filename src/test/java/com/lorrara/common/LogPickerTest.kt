/*
 * Writes logs into a temporary folder and checks what LogPicker makes of them. Index 0 zips one
 * log into a single-entry archive with an app_NN_NN name. Index -1 produces a listing file naming
 * the directory's logs. A zip over nine mebibytes comes back from getLogFiles as parts that rejoin
 * into the whole archive.
 */
package com.lorrara.common

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile
import kotlin.random.Random

/** L8: LogPicker picks, zips, splits and lists logs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogPickerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun log(dir: File, name: String, modified: Long, content: ByteArray) =
        File(dir, name).apply { writeBytes(content); setLastModified(modified) }

    private fun entry(zip: File): Pair<String, ByteArray> = ZipFile(zip).use { z ->
        val e = z.entries().toList().single()
        e.name to z.getInputStream(e).readBytes()
    }

    /**
     * Each listing line starts with the file name followed by two spaces; only the names are
     * compared.
     */
    private fun names(list: File) = list.readLines().map { it.split("  ")[0] }

    @Test
    fun newestLogIsZippedAndListingFollowsTheDirectory() {
        val logs = tmp.newFolder("logs")
        log(logs, "old.log", 1_000_000_000_000, "old".toByteArray())
        log(logs, "app.2.log", 1_500_000_000_000, "newest line".toByteArray())
        val picker = LogPicker()
        // This path ends with a slash and the other test's does not, so setTempFileLocation has to
        // accept both.
        picker.setTempFileLocation(tmp.newFolder("out").path + "/")

        val zip = picker.getLogFile(0, logs.path)
        assertTrue(zip.name, zip.name.matches(Regex("app_\\d\\d_\\d\\d\\.zip")))
        assertEquals("app.2.log", entry(zip).first)
        assertEquals("newest line", String(entry(zip).second))

        assertEquals(listOf("app.2.log", "old.log"), names(picker.getLogFile(-1, logs.path)))
        File(logs, "app.2.log").delete()
        // The listing is rebuilt on each call, so the deleted log no longer appears.
        assertEquals(listOf("old.log"), names(picker.getLogFiles(-1, logs.path).single()))
    }

    @Test
    fun zipOverNineMebibytesComesBackInParts() {
        val logs = tmp.newFolder("logs")
        // Ten mebibytes of seeded random bytes hardly compress, so the zip passes the
        // nine-mebibyte part limit and splits into two parts.
        val content = Random(7).nextBytes(10 * 1024 * 1024)
        log(logs, "big.log", 1_500_000_000_000, content)
        val picker = LogPicker()
        picker.setTempFileLocation(tmp.newFolder("out").path)

        val parts = picker.getLogFiles(0, logs.path)
        assertEquals(2, parts.size)
        assertTrue(parts.all { it.length() <= 9 * 1024 * 1024 })
        val first = entry(joined(parts))
        assertEquals("big.log", first.first)
        // The parts are plain byte slices: appended in order, they form the original zip.
        assertArrayEquals(content, first.second)

        // Exported again under the same zip name in the same minute: the new parts hold the new log.
        val newer = Random(8).nextBytes(10 * 1024 * 1024)
        log(logs, "big.log", 1_500_000_000_000, newer)
        assertArrayEquals(newer, entry(joined(picker.getLogFiles(0, logs.path))).second)
    }

    private fun joined(parts: List<File>) =
        tmp.newFile().apply { parts.forEach { appendBytes(it.readBytes()) } }
}
