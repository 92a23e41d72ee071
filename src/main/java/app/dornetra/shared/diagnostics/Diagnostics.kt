/*
 * App diagnostics: log lines and metrics handed to a sink (the desktop writes them to its log),
 * uncaught exceptions stored in the crash queue, a watchdog that logs the UI thread's frames while
 * it stops answering, and JVM crash files (hs_err_pid*.log) reported once each.
 */
package app.dornetra.shared.diagnostics

import app.dornetra.shared.storage.CrashQueue
import java.io.File
import java.time.Instant

object Diagnostics {
    /** Where crashes are stashed until they are sent. */
    @Volatile var queue: CrashQueue? = null
    @Volatile var osVersion: String = ""
    @Volatile var device: String = ""
    /** Receives every log line. */
    @Volatile var sink: (String) -> Unit = {}

    fun log(tag: String, line: String) = sink("[$tag] $line")

    fun metric(name: String, value: Long) = log("metric", "$name=$value")

    /** Logs [throwable] and stores a report of it in [queue], so it survives a restart. */
    fun crash(throwable: Throwable, threadName: String) {
        log("crash", "uncaught on $threadName: $throwable")
        queue?.add(
            "${Instant.now()} $osVersion, $device, thread $threadName\n${throwable.stackTraceToString()}",
        )
    }
}

/**
 * Posts a ping to the UI thread every [intervalMs]; when a ping is still unanswered after
 * [timeoutMs], logs the UI thread's frames once for that hang.
 */
class HangWatchdog(
    private val runOnUi: (() -> Unit) -> Unit,
    private val uiThreadFrames: () -> List<String>,
    private val uiThreadName: String,
    private val timeoutMs: Long = 5_000,
    private val intervalMs: Long = 1_000,
) {
    @Volatile private var answered = System.nanoTime()

    fun start() {
        Thread({
            var reported = false
            while (true) {
                val sent = System.nanoTime()
                runOnUi { answered = System.nanoTime() }
                Thread.sleep(intervalMs)
                val waited = (System.nanoTime() - answered) / 1_000_000
                if (answered >= sent || waited < timeoutMs) {
                    reported = false
                } else if (!reported) {
                    reported = true
                    Diagnostics.log("hang", "$uiThreadName has not answered for $waited ms:\n" + uiThreadFrames().joinToString("\n") { "  at $it" })
                }
            }
        }, "dornetra-hang-watchdog").apply { isDaemon = true }.start()
    }
}

/** The JVM's own crash files, found where the JVM writes them. */
object JvmCrashFiles {
    /** The working folder and the temp folder, where the JVM writes hs_err files by default. */
    fun defaultDirs(): List<File> =
        listOfNotNull(System.getProperty("user.dir"), System.getProperty("java.io.tmpdir")).map(::File)

    /** Queues each hs_err_pid*.log in [dirs] not yet named in [reported], then names it there. */
    fun collect(dirs: List<File>, reported: File) {
        val seen = if (reported.isFile) reported.readLines().toMutableSet() else mutableSetOf()
        dirs.flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.name.startsWith("hs_err_pid") && it.name.endsWith(".log") }
            .map { it.canonicalFile }.distinct()
            .filter { it.path !in seen }
            .forEach { file ->
                Diagnostics.log("crash", "JVM crash file ${file.name}")
                Diagnostics.queue?.add("JVM crash ${file.name}\n" + file.readText().take(64_000))
                seen += file.path
                reported.absoluteFile.parentFile.mkdirs()
                reported.appendText(file.path + "\n")
            }
    }
}
