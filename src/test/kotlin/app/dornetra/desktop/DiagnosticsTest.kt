/*
 * Checks that Diagnostics.crash writes to both the log sink and the file-backed crash queue. It
 * also checks that JvmCrashFiles turns an hs_err file into exactly one queued report and one log
 * line, even when collected twice.
 */
package app.dornetra.desktop

import app.dornetra.shared.diagnostics.Diagnostics
import app.dornetra.shared.diagnostics.JvmCrashFiles
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.CrashQueue
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DiagnosticsTest {
    @Test
    fun `crashes reach the queue and the log, and a JVM crash file is reported once across starts`() {
        val dir = Files.createTempDirectory("diag").toFile()
        val lines = mutableListOf<String>()
        Diagnostics.sink = { lines += it }
        Diagnostics.queue = CrashQueue(AtomicFileBlobStore(dir.resolve("crashes.json")))
        Diagnostics.crash(IllegalStateException("boom"), "main")
        dir.resolve("hs_err_pid42.log").writeText("# A fatal error has been detected")
        // Two passes over the same directory and the same record file play the part of two starts;
        // the asserts below expect a single report.
        repeat(2) { JvmCrashFiles.collect(listOf(dir), dir.resolve("reported-crash-files.txt")) }

        // A new queue over the same file, as after a restart.
        val pending = CrashQueue(AtomicFileBlobStore(dir.resolve("crashes.json"))).pending()
        assertEquals(2, pending.size)
        assertTrue(pending[0].contains("IllegalStateException: boom"))
        assertTrue(pending[1].startsWith("JVM crash hs_err_pid42.log"))
        assertEquals(1, lines.count { it.contains("hs_err_pid42.log") })
        // The queue is global state on Diagnostics, so it is reset to keep later tests from
        // writing into this temp file.
        Diagnostics.queue = null
    }
}
