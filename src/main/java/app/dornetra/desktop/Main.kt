/*
 * Desktop entry point: main logs the launch, applies environment overrides, connects the
 * diagnostics and mpv log sinks, installs a crash handler, and then runs a headless probe or opens
 * the Compose window. Top-level values hold state shared across the app: the launch time, the
 * crash queue, the version and a lazily built Windows updater. The application gets an API
 * client whose base URL comes from the environment or a system property, with a fake API when
 * neither is set. All system properties are set in main before application starts, so they are in
 * place when the window is created.
 */
package app.dornetra.desktop

import androidx.compose.ui.window.application

import app.dornetra.desktop.updates.WindowsUpdater
import app.dornetra.player.mpv.MpvLog
import app.dornetra.shared.api.ClientIdentity
import app.dornetra.shared.api.ClientPlatform
import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.api.HttpDornetraApi
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.diagnostics.Diagnostics
import app.dornetra.shared.diagnostics.HangWatchdog
import app.dornetra.shared.diagnostics.JvmCrashFiles
import app.dornetra.shared.guide.GuideReminder
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.SessionStore
import app.dornetra.shared.storage.desktopCrashQueue
import app.dornetra.shared.storage.desktopDataDir
import app.dornetra.shared.storage.deviceId
import app.dornetra.ui.components.Logos
import app.dornetra.ui.video.nativeVideoWindow

import io.ktor.client.HttpClient

import java.awt.Desktop
import java.awt.EventQueue
import java.lang.management.ManagementFactory
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The Windows self-updater, created on first use; null where self-updating does not apply. */
private val updaterLazy = lazy { windowsUpdater() }
/**
 * The first read runs windowsUpdater(), which also starts the updater. Later reads return the same
 * instance, or null. Kotlin's default lazy is synchronized, so concurrent first reads still build
 * only one updater.
 */
internal val updater: WindowsUpdater? get() = updaterLazy.value

/** Launch time, used to measure the time to the first render. */
internal val startedAt = System.nanoTime()

/** Stashes crashes to disk, so they are not lost if we fail to report them. */
internal val crashes = desktopCrashQueue()

/** Shows a reminder from the guide as a toast in the running window. */
internal var reminderToast: ((GuideReminder) -> Unit)? = null

/** The version passed in by the launcher, or "0.0.0" when it is missing or blank. */
internal val APP_VERSION = System.getProperty("dornetra.version")?.takeIf { it.isNotBlank() } ?: "0.0.0"

/**
 * The order of steps matters here: logging and overrides come first, diagnostics and the crash
 * handler next, then platform properties. The probes are checked before app(), so a probe run
 * never opens a window.
 */
fun main() {
    // This line is written before any setup that could fail, so every run leaves at least its
    // platform line in the log.
    AppLog.write("Dornetra $APP_VERSION starting on ${System.getProperty("os.name")} ${System.getProperty("os.version")}, Java ${System.getProperty("java.version")}")
    // Optional override of the Skiko render API.
    System.getenv("DORNETRA_RENDER_API")?.takeIf { it.isNotBlank() }
        ?.let { System.setProperty("skiko.renderApi", it.trim().uppercase()) }
    // Optional override of the logo base URL.
    System.getenv("DORNETRA_LOGOS_URL")?.takeIf { it.isNotBlank() }
        ?.let { Logos.baseUrl = it.trimEnd('/') }
    Diagnostics.sink = { line -> AppLog.write(line) }
    MpvLog.sink = { line -> Diagnostics.log("mpv", line) }
    startDiagnostics()
    // Record uncaught exceptions, then hand them on to the previous handler.
    val previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
    // Any exception thrown while recording the crash is swallowed by runCatching, so the crash is
    // still passed on to the previous handler, if there was one.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching { Diagnostics.crash(throwable, thread.name) }
        previousCrashHandler?.uncaughtException(thread, throwable)
    }
    // The Mac properties are set before any window exists.
    if (isMac()) macSystemProperties()
    // Native video needs Compose layers as separate windows.
    if (nativeVideoWindow) System.setProperty("compose.layers.type", "WINDOW")
    // Headless playback probe: runs instead of the app and writes its result to the given path.
    System.getenv("DORNETRA_PLAYBACK_PROBE")?.takeIf { it.isNotBlank() }?.let { out ->
        runPlaybackProbe(out, System.getenv("DORNETRA_PLAYBACK_URL").orEmpty())
        // Returning here skips app() completely. The playback probe takes precedence over the
        // update probe.
        return
    }
    // Headless update feed probe: writes the probe result to the given path and exits.
    System.getenv("DORNETRA_UPDATE_PROBE")?.let { out ->
        java.io.File(out).writeText(WindowsUpdater.probe(System.getProperty("dornetra.updateFeed").orEmpty()))
        // The process exits right away, so nothing after this point runs.
        kotlin.system.exitProcess(0)
    }
    app()
}

/** Sets up the diagnostics device info, collects JVM crash files and starts the UI hang watchdog. */
private fun startDiagnostics() {
    // Crashes that Diagnostics records are stashed in the same queue that the application's AppState
    // receives.
    Diagnostics.queue = crashes
    // The OS string is cut to at most 40 characters.
    Diagnostics.osVersion = "${System.getProperty("os.name")} ${System.getProperty("os.version")}".take(40)
    // Total memory rounded to the nearest GB.
    val ramGb = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)
        ?.let { ((it.totalMemorySize + (1L shl 29)) shr 30) }
    // For example: "Windows PC, amd64, 16 GB, 8 cores". The RAM figure adds half a GB (1 shl 29)
    // before shifting right by 30. So 16.4 GiB becomes 16, and 15.6 GiB also becomes 16. When the
    // MXBean is not the com.sun type, ramGb is null and filterNotNull drops that part of the
    // string.
    Diagnostics.device = listOf(
        if (isMac()) "Mac" else if (System.getProperty("os.name").startsWith("Windows")) "Windows PC" else "PC",
        System.getProperty("os.arch"), ramGb?.let { "$it GB" },
        "${Runtime.getRuntime().availableProcessors()} cores",
    ).filterNotNull().joinToString(", ")
    Diagnostics.log("app", "Dornetra $APP_VERSION started on ${Diagnostics.device}")
    // Collect JVM crash files in the background; the list of already reported files is kept in the data dir.
    Thread({
        // Failures are swallowed. Because the thread is a daemon, it never keeps the JVM alive at
        // exit.
        runCatching {
            JvmCrashFiles.collect(
                JvmCrashFiles.defaultDirs() + desktopDataDir(),
                desktopDataDir().resolve("reported-crash-files.txt"),
            )
        }
    }, "dornetra-crash-files").apply { isDaemon = true }.start()
    // The watchdog posts its actions to the AWT event queue. It reads the frames of the first
    // thread whose name starts with AWT-EventQueue, and gets an empty list when no such thread
    // exists.
    HangWatchdog(
        runOnUi = { action -> EventQueue.invokeLater { action() } },
        uiThreadFrames = {
            Thread.getAllStackTraces().entries
                .firstOrNull { it.key.name.startsWith("AWT-EventQueue") }
                ?.value?.map { it.toString() }
                ?: emptyList()
        },
        uiThreadName = "AWT-EventQueue-0",
    ).start()
}

/** The desktop application: the window, tray and hooks that dornetraApplication builds. */
private fun app() = application { dornetraApplication() }

/** Reports the time from launch to the first rendered frame, in milliseconds. */
internal fun onReady() = Diagnostics.metric("first_render", (System.nanoTime() - startedAt) / 1_000_000)

/**
 * Creates the API client. The URL comes from DORNETRA_API_URL or the "dornetra.apiUrl" property;
 * without either, a fake API is used.
 */
internal fun api(http: HttpClient, session: SessionStore): DornetraApi {
    // The environment variable wins over the system property, and a blank value counts as missing.
    // With neither set, the function returns before any identity or device id is created.
    val baseUrl = System.getenv("DORNETRA_API_URL")?.takeIf { it.isNotBlank() }
        ?: System.getProperty("dornetra.apiUrl")?.takeIf { it.isNotBlank() }
        ?: return FakeDornetraApi()
    // Every platform other than macOS is reported as Windows.
    val identity =
        ClientIdentity(
            if (isMac()) ClientPlatform.MacOS else ClientPlatform.Windows,
            APP_VERSION,
            // Stable anonymous id of this installation.
            deviceId(AtomicFileBlobStore(desktopDataDir().resolve("device-id"))),
            computerName(),
        )
    // The token and clear functions are passed as references, so the API always reads the
    // session's current token. onUpdateRequired is the first use of updater that appears here.
    // Where updater is null, the call does nothing.
    return HttpDornetraApi(
        baseUrl,
        http,
        identity,
        session::token,
        session::clear,
        onUpdateRequired = { min -> updater?.required(min) },
    )
}

/** Opens the URL in the default browser, if the platform supports it. */
internal fun openInBrowser(url: String) {
    // When browsing is not supported, the call returns silently and nothing is opened.
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE)) desktop.browse(URI(url))
}

/** Development playlist from DORNETRA_DEV_XTREAM as three comma-separated parts, or null. */
internal fun devPlaylist(): Triple<String, String, String>? {
    // For example, "host,user,pass" becomes a Triple. "a,b" or "a,b,c,d" gives null, so a part
    // that contains a comma cannot be used.
    val parts = System.getenv("DORNETRA_DEV_XTREAM")?.split(',') ?: return null
    return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
}

/** The name of this computer, with a generic fallback. */
internal fun computerName(): String {
    // When scutil fails or prints nothing, the name falls back to "Mac".
    if (isMac()) return macComputerName() ?: "Mac"
    // A missing or blank COMPUTERNAME falls back to "Windows PC".
    return System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() } ?: "Windows PC"
}

/** The Mac computer name as reported by "scutil --get ComputerName", or null. */
private fun macComputerName(): String? =
    try {
        // Error output is merged into the single stream that is read. The output is read to the
        // end before waitFor is called, so the process is never left blocked on a full pipe.
        val process = ProcessBuilder("scutil", "--get", "ComputerName").redirectErrorStream(true).start()
        val name = process.inputStream.bufferedReader().readText().trim()
        name.takeIf { process.waitFor() == 0 && it.isNotBlank() }
    } catch (_: Exception) {
        // Any exception, for example when scutil cannot be started, gives null.
        null
    }

/**
 * Creates and starts the self-updater for the packaged Windows app, or returns null when updates
 * are turned off, the feed is missing or not HTTPS, or the app is not the installed Dornetra.exe.
 */
private fun windowsUpdater(): WindowsUpdater? {
    // The checks run in order, and the first one that fails returns null before any folder or
    // updater is touched.
    val os = System.getProperty("os.name") ?: return null
    if (!os.startsWith("Windows")) return null
    if (System.getenv("DORNETRA_UPDATES").equals("off", ignoreCase = true)) return null
    val feed = System.getProperty("dornetra.updateFeed")?.takeIf { it.startsWith("https://") } ?: return null
    // Only the packaged executable updates itself.
    val exe = ProcessHandle.current().info().command().orElse("")
    // When the command is unknown, the empty fallback fails this check, so the updater is not
    // created.
    if (!exe.endsWith("Dornetra.exe", ignoreCase = true)) return null
    // Store installs are left to the store.
    if (exe.contains("\\WindowsApps\\", ignoreCase = true)) return null
    // Without LOCALAPPDATA there is nowhere to store downloads, so updates are turned off.
    val local = System.getenv("LOCALAPPDATA") ?: return null
    val dir = java.io.File(local, "Dornetra Updates")
    // Move downloads from the old update folder into the current one.
    WindowsUpdater.moveLegacy(java.io.File(local, "Dornetra\\updates"), dir)
    // The SupervisorJob keeps one failed child coroutine from cancelling the updater's other work,
    // which runs on the Default dispatcher.
    return WindowsUpdater(
        feedUrl = feed,
        currentVersion = APP_VERSION,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        dir = dir,
        expectedSigner = System.getProperty("dornetra.windowsSigner")?.takeIf(String::isNotBlank),
    ).also { updater ->
        updater.cleanUp()
        // cleanUp runs first, then start, on the new instance before it is returned.
        updater.start()
    }
}
