/*
 * Appends timestamped, thread-tagged lines to a log file in a directory chosen once, on first use.
 * When the file grows past the size limit, it becomes the single backup before the next line is
 * written.
 */
package app.dornetra.desktop

import app.dornetra.player.mpv.MpvLog
import app.dornetra.shared.storage.desktopDataDir
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The desktop's own log file. Size-bounded with one rotation.
 */
internal object AppLog {
    private const val MAX_BYTES = 1_000_000L

    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** Where the log lives, or null when no directory could be created. */
    val dir: File? by lazy { pickDir() }

    /**
     * This is set before pickDir reads it, because dir is only computed lazily.
     */
    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    private val file: File? get() = dir?.let { File(it, "dornetra.log") }

    /** Appending is serialised. Failures are swallowed. */
    @Synchronized
    fun write(line: String) {
        val out = file ?: return
        try {
            // The size is checked before appending, so the file can exceed the limit by one line,
            // and only one older backup is ever kept.
            if (out.length() > MAX_BYTES) {
                // Removing the old backup first stops an existing target from blocking the rename.
                File(out.parentFile, "dornetra.1.log").delete()
                out.renameTo(File(out.parentFile, "dornetra.1.log"))
            }
            out.appendText("${LocalDateTime.now().format(time)} [${Thread.currentThread().name}] ${MpvLog.scrub(line)}\n")
        } catch (e: Exception) {
        }
    }

    private fun pickDir(): File? {
        val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() && isWindows }
            ?.let { File(it, "Dornetra\\logs") }
        // The first directory that exists or can be created wins.
        val dirs = listOfNotNull(local, File(desktopDataDir(), "logs"))
        // If neither directory works, dir stays null for the whole process and write does nothing.
        return dirs.firstOrNull { it.isDirectory || it.mkdirs() }
    }
}
