/*
 * Hands an MSI install to a detached, hidden PowerShell helper and reports its outcome on the next
 * start. start writes a script, encodes it with encode and quotes every path with q. The helper
 * waits for this process, runs msiexec and writes msiexec's exit code to last-install.txt in dir.
 * lastFailure later reads that file, turns the code into a message and deletes it, so the same dir
 * must be passed to both.
 */
package app.dornetra.desktop.updates

import app.dornetra.ui.i18n.AppText
import app.dornetra.ui.resources.Res
import app.dornetra.ui.resources.sys_install_busy
import app.dornetra.ui.resources.sys_installer_code
import app.dornetra.ui.resources.sys_update_cancelled
import java.io.File
import java.util.Base64

/**
 * Installs an MSI from a hidden PowerShell helper that outlives this process.
 *
 * The helper waits for the app to exit (stopping it after 90 seconds), runs
 * msiexec and, when asked to relaunch, starts the running executable again.
 *
 * msiexec writes failures to its log, not to us, so the helper records
 * msiexec's exit code next to the log, and [lastFailure] tells the next start
 * what went wrong.
 */
internal class MsiInstaller(private val dir: File) : WindowsUpdater.Installer {

    override fun start(msi: File, relaunch: Boolean) {
        // Captured now: once this process is gone, its command is no longer available.
        val exe = ProcessHandle.current().info().command().orElse(null)
        val log = File(dir, "install.log")
        val result = File(dir, "last-install.txt")
        // A stale result from an earlier install is removed so that lastFailure cannot report it
        // for this run.
        result.delete()
        // The directory must exist before start, because ProcessBuilder.directory and Set-Location
        // both need it.
        dir.mkdirs()
        val pid = ProcessHandle.current().pid()

        // With SilentlyContinue, Get-Process on an exited pid yields nothing, so Stop-Process runs
        // only if the app outlived the 90-second wait. The MSI and log paths are wrapped in double
        // quotes inside the single-quoted literal, so msiexec gets each one as a single argument
        // even with spaces. A relaunch uses /passive, which shows progress; otherwise /quiet.
        val script = """
            ${'$'}ErrorActionPreference = 'SilentlyContinue'
            Set-Location -LiteralPath ${q(dir.absolutePath)}
            Wait-Process -Id $pid -Timeout 90
            if (Get-Process -Id $pid) { Stop-Process -Id $pid -Force; Wait-Process -Id $pid -Timeout 10 }
            Start-Sleep -Seconds 1
            ${'$'}p = Start-Process -FilePath 'msiexec.exe' -ArgumentList @('/i', ${q("\"${msi.absolutePath}\"")}, ${if (relaunch) "'/passive'" else "'/quiet'"}, '/norestart', '/l*v', ${q("\"${log.absolutePath}\"")}) -Wait -PassThru
            Set-Content -LiteralPath ${q(result.absolutePath)} -Value ${'$'}p.ExitCode
            ${if (exe != null && relaunch) "Start-Process -FilePath ${q(exe)}" else ""}
        """.trimIndent()

        // No waitFor and discarded output: the helper is left running on its own, and this process
        // is expected to exit next.
        ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden",
            "-EncodedCommand", encode(script),
        )
            .directory(dir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    companion object {
        /**
         * Returns a user-facing message for the last installation's failure, or
         * null on success or when no result was recorded. A recorded result is
         * forgotten once it has been read.
         */
        fun lastFailure(dir: File): String? {
            val result = File(dir, "last-install.txt").takeIf { it.exists() } ?: return null
            // The file holds the number written by Set-Content, for example "1602".
            val code = result.readText().trim().toIntOrNull() ?: return null
            // Deleting after reading means each result is reported once.
            result.delete()
            return when (code) {
                // Both codes count as success, so no message is shown.
                0, 3010 -> null
                1602 -> AppText.get(Res.string.sys_update_cancelled)
                1618 -> AppText.get(Res.string.sys_install_busy)
                else -> AppText.get(Res.string.sys_installer_code, code)
            }
        }

        /** Quotes [text] as a PowerShell single-quoted string. */
        internal fun q(text: String): String = "'" + text.replace("'", "''") + "'"

        /** Encodes [script] for PowerShell's -EncodedCommand (Base64 of UTF-16LE). */
        internal fun encode(script: String): String =
            Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
    }
}
