/*
 * Keeps a Windows install current by polling a signed update feed after launch, hourly and on
 * refocus, turning the verified manifest into an `UpdateStatus` for the UI, and downloading the
 * MSI in the background. When the user installs, it uses that prefetched file or waits for and
 * repeats the download, checks the signer, starts the installer and quits. `check`, `prefetch`,
 * `install`, `later` and `required` share the fields `available`, `ready`, `laterFor`, `required`
 * and `foundAtLaunch`. The three Job fields keep these steps from overlapping. Nothing polls until
 * `start` is called.
 */
package app.dornetra.desktop.updates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.dornetra.shared.update.UpdateFeedVerifier
import app.dornetra.shared.update.UpdateManifest
import app.dornetra.shared.update.isNewer
import app.dornetra.ui.app.AppUpdates
import app.dornetra.ui.app.UpdateStatus
import app.dornetra.ui.i18n.AppText
import app.dornetra.ui.resources.Res
import app.dornetra.ui.resources.sys_download_stopped
import app.dornetra.ui.resources.sys_download_too_big
import app.dornetra.ui.resources.sys_download_mismatch
import app.dornetra.ui.resources.sys_update_unreachable
import app.dornetra.ui.resources.sys_update_unsigned
import app.dornetra.ui.resources.sys_update_wrong_signer

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the app up to date on Windows: reads the signed update feed, downloads
 * and verifies the MSI, and hands it to an [Installer].
 */
internal class WindowsUpdater(
    private val feedUrl: String,
    private val currentVersion: String,
    private val scope: CoroutineScope,
    private val dir: File,
    private val verifier: UpdateFeedVerifier = UpdateFeedVerifier.production,
    /**
     * Text the installer's Authenticode signer subject must contain. Null skips
     * the signer check.
     */
    private val expectedSigner: String? = null,
    private val installer: Installer = MsiInstaller(dir),
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) : AppUpdates {

    /**
     * Compose state, so the UI recomposes on each assignment; only this class writes it.
     */
    override var status: UpdateStatus by mutableStateOf(UpdateStatus.Idle)
        private set

    /** Quits the app once the installer has been started. */
    var exit: () -> Unit = {}

    /** Posts a background "update ready" notification. */
    var notify: (version: String, notes: String) -> Unit = { _, _ -> }

    /** True while the app is in the foreground; notifications only go out otherwise. */
    var inForeground: () -> Boolean = { true }

    /** The update the feed last offered this run. */
    private var available: UpdateManifest? = null

    /** The downloaded and verified installer for [available]. */
    private var ready: File? = null

    /** The version dismissed with "Later" (cleared by a user check or a required update). */
    private var laterFor: String? = null

    /** Set once an update is required; "Later" no longer applies then. */
    private var required = false

    /** Whether the current update was found by the launch check. */
    private var foundAtLaunch = false

    /** The version we already posted a background notification for. */
    private var notified: String? = null

    /**
     * Each Job is checked with `isActive` before new work starts. `checking` and `installing`
     * block further checks, and `install` joins `fetching` instead of starting a second download.
     */
    private var checking: Job? = null
    private var installing: Job? = null
    private var fetching: Job? = null
    /**
     * Wall-clock millis at which the last check was launched. At 0 the first `onFocused` always
     * passes its rate limit.
     */
    private var lastCheck = 0L

    /** Failure left by the last install attempt, shown with the next offer. */
    private var failure: String? = null

    /**
     * The failure from the previous run's install is read once here, before the first check, so
     * that check can show it with the offer.
     */
    fun start() {
        failure = MsiInstaller.lastFailure(dir)

        // Check shortly after launch, then once every CHECK_EVERY.
        scope.launch {
            // `check` only launches its own job and returns, so each hour is counted from the
            // previous launch, not its end. A tick that lands while a check or install is running
            // is skipped.
            delay(2.seconds)
            check(userAsked = false, atLaunch = true)
            while (isActive) {
                delay(CHECK_EVERY)
                check(userAsked = false)
            }
        }
    }

    /** Quietly look again on tabbing back in, rate-limited to every 15 min. */
    fun onFocused() {
        // Example: last check at 10:00:00 and refocus at 10:10 gives 600,000 ms, which is under
        // 900,000, so nothing happens; a refocus at 10:16 checks. Hourly checks also reset
        // `lastCheck`.
        if (System.currentTimeMillis() - lastCheck < FOCUS_RECHECK.inWholeMilliseconds) return
        check(userAsked = false)
    }

    /**
     * Public calls never count as the launch check, so only `start` can set `foundAtLaunch`.
     */
    override fun check(userAsked: Boolean) = check(userAsked = userAsked, atLaunch = false)

    private fun check(userAsked: Boolean, atLaunch: Boolean) {
        // Only one check at a time, and none while installing.
        if (checking?.isActive == true) return
        if (installing?.isActive == true) return
        // Background checks leave the current status alone until a result arrives.
        if (userAsked) status = UpdateStatus.Checking
        // Stamped before the request, so a failed check still counts for the focus rate limit.
        lastCheck = System.currentTimeMillis()

        checking = scope.launch {
            try {
                val manifest = fetchFeed()
                when {
                    // A 404 or a version that is not newer drops the offer and its installer. Any
                    // prefetch still running then discards its result, because `available` no
                    // longer matches.
                    manifest == null || !isNewer(manifest.version, currentVersion) -> {
                        available = null
                        ready = null
                        status = if (userAsked) UpdateStatus.UpToDate else UpdateStatus.Idle
                    }

                    else -> {
                        // The same version seen again keeps `ready` and the original
                        // `foundAtLaunch`.
                        if (manifest.version != available?.version) {
                            // A different release: the old installer isn't it,
                            // no matter how far along it was.
                            ready = null
                            foundAtLaunch = atLaunch
                        }
                        available = manifest
                        // An explicit user check clears a "Later" dismissal.
                        if (userAsked) laterFor = null
                        // A failure left by the last install attempt is shown once.
                        val stuck = failure
                        if (stuck != null) failure = null
                        // The failure is shown with the manifest's version attached; otherwise the
                        // normal offer is built.
                        status = stuck?.let { UpdateStatus.Failed(it, manifest.version) }
                            ?: offer(manifest)
                        // Runs even when a failure is shown, so the next install can use the file.
                        prefetch(manifest)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the job instead of being reported as
                // an unreachable feed.
                throw e
            } catch (e: Exception) {
                // Fall back to the offer already known, if any.
                val current = available
                // Only a user check reports the failure. A background check keeps showing a known
                // offer or stays Idle.
                status = when {
                    userAsked -> UpdateStatus.Failed(AppText.get(Res.string.sys_update_unreachable))
                    current != null -> offer(current)
                    else -> UpdateStatus.Idle
                }
            }
        }
    }

    /**
     * Downloads and checks the installer in the background as soon as an
     * update is found.
     */
    private fun prefetch(m: UpdateManifest) {
        // No-op when an installer is already verified, a download is running or `install` is
        // fetching its own. `check` clears `ready` for a new release before calling this.
        if (ready != null || fetching?.isActive == true || installing?.isActive == true) return
        fetching = scope.launch {
            try {
                val msi = withContext(Dispatchers.IO) {
                    // Progress is reported only while the status is already Downloading, which
                    // happens when `install` is waiting on this job. Otherwise the background
                    // download stays invisible.
                    download(m) { fraction ->
                        if (status is UpdateStatus.Downloading) {
                            status = UpdateStatus.Downloading(m.version, fraction)
                        }
                    }
                }.also { file ->
                    expectedSigner?.let { withContext(Dispatchers.IO) { checkSigner(file, it) } }
                }

                // Another release may have been found in the meantime.
                if (available?.version != m.version) return@launch
                // Set only when the file still belongs to the current offer.
                ready = msi
                // Rebuilds the offer so `cached` and `ready` become true. A Downloading or Failed
                // status is left for `install` to change.
                if (status is UpdateStatus.Available) status = offer(m)
                // Notify once per version, only in the background, and not after "Later".
                if (notified != m.version && !inForeground() && laterFor != m.version) {
                    notified = m.version
                    notify(m.version, m.notes)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed prefetch is not shown; install downloads again and
                // reports then if it still can't.
            }
        }
    }

    override fun install() {
        // With no known update, install turns into a user-visible check.
        val manifest = available ?: return check(userAsked = true)
        if (installing?.isActive == true) return

        installing = scope.launch {
            try {
                // Use the prefetched installer, or wait for a running prefetch
                // before downloading it here.
                val msi = ready ?: run {
                    status = UpdateStatus.Downloading(manifest.version, 0f)
                    fetching?.also { if (it.isActive) it.join() }
                    ready ?: withContext(Dispatchers.IO) {
                        download(manifest) { fraction ->
                            status = UpdateStatus.Downloading(manifest.version, fraction)
                        }
                    }.also { file ->
                        expectedSigner?.let { withContext(Dispatchers.IO) { checkSigner(file, it) } }
                    }
                }
                // `exit` is reached only if `start` returned without throwing, 600 ms after it
                // did.
                status = UpdateStatus.Installing(manifest.version)
                withContext(Dispatchers.IO) { installer.start(msi, relaunch = true) }
                delay(600)
                exit()
            } catch (e: CancellationException) {
                throw e
            } catch (e: UpdateException) {
                // `UpdateException` already carries localized text from `download` or
                // `checkSigner`. Any other error, such as a bad HTTP status or a failed rename,
                // gets the generic message. Both keep the version so the offer can be retried.
                status = UpdateStatus.Failed(e.message, manifest.version)
            } catch (e: Exception) {
                status = UpdateStatus.Failed(AppText.get(Res.string.sys_download_stopped), manifest.version)
            }
        }
    }

    /**
     * Starts an already downloaded installer without relaunching, for use when
     * the app closes. Never downloads; returns whether the installer started.
     */
    fun installOnClose(): Boolean {
        // Runs synchronously on the caller's thread and gives up while an install job is active.
        val msi = ready ?: return false
        if (installing?.isActive == true) return false
        return try {
            installer.start(msi, relaunch = false)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With no offer this stores null, which clears any earlier dismissal.
     */
    override fun later() {
        laterFor = available?.version
        foundAtLaunch = false
        available?.let { status = offer(it) } ?: run { status = UpdateStatus.Idle }
    }

    /**
     * Acts only on the first call; `required` then stays true for this object's life. With no
     * offer yet, a background check runs and its offer is built as required.
     */
    override fun required(minVersion: String) {
        if (required) return
        required = true
        laterFor = null

        available?.let { status = offer(it) } ?: check(userAsked = false)
    }

    /**
     * Example: `required` false, `laterFor` "2.1", `m.version` "2.1" gives `later` true. `fresh`
     * is true only when required or found by the launch check.
     */
    private fun offer(m: UpdateManifest) = UpdateStatus.Available(
        version = m.version,
        notes = m.notes,
        size = m.size,
        required = required,
        later = !required && laterFor == m.version,
        cached = ready != null,
        fresh = required || foundAtLaunch,
        ready = ready != null,
    )

    /** Null while nothing is published (404); throws on any other status but 200. */
    private suspend fun fetchFeed(): UpdateManifest? = withContext(Dispatchers.IO) {
        // 30 s for the whole request, on top of the client's 20 s connect timeout; no-cache asks
        // caches on the way for a fresh feed.
        val request = HttpRequest.newBuilder(URI(feedUrl))
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", "Dornetra/$currentVersion (Windows)")
            .header("Cache-Control", "no-cache")
            .build()

        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        when (response.statusCode()) {
            404 -> null
            // Whatever `verify` throws reaches the catch in `check`.
            200 -> verifier.verify(response.body())
            else -> throw IOException("Update feed answered ${response.statusCode()}")
        }
    }

    /**
     * Downloads the installer to a `.part` file, checks its size and SHA-256
     * against the manifest, and only then renames it into place. A matching
     * file already in place is reused.
     */
    internal fun download(m: UpdateManifest, progress: (Float) -> Unit): File {
        dir.mkdirs()
        // The name carries the version, so releases don't overwrite each other and `cleanUp` can
        // read the version back.
        val target = File(dir, "Dornetra-${m.version}.msi")
        // Hashes the whole existing file, but only when its length already matches.
        if (target.length() == m.size && sha256(target) == m.sha256) return target
        // A mismatched leftover is removed before downloading again.
        target.delete()

        // Bytes go to the `.part` file and only a verified file is renamed to the target. Opening
        // the stream truncates any old `.part`.
        val part = File(dir, "${target.name}.part")
        val request = HttpRequest.newBuilder(URI(m.url))
            .timeout(Duration.ofMinutes(15))
            .header("User-Agent", "Dornetra/$currentVersion (Windows)")
            .build()

        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The stream body is closed so the connection is released before throwing.
        if (response.statusCode() != 200) {
            response.body().close()
            throw IOException("Download answered ${response.statusCode()}")
        }

        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        var lastShown = -1
        response.body().use { input ->
            part.outputStream().buffered().use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    read += n
                    // Stops as soon as the body is longer than announced instead of writing it all
                    // to disk.
                    if (read > m.size) {
                        part.delete()
                        throw UpdateException(AppText.get(Res.string.sys_download_too_big))
                    }
                    digest.update(buffer, 0, n)
                    out.write(buffer, 0, n)

                    // Reached only with `read` ≤ size and `read` > 0, so size is nonzero here.
                    // Example: 1,250,000 of 50,000,000 bytes is 2 %. The callback fires only when
                    // the whole percent changes, at most 101 times, but passes the exact fraction.
                    val percent = (read * 100 / m.size).toInt()
                    if (percent != lastShown) {
                        lastShown = percent
                        progress(read.toFloat() / m.size)
                    }
                }
            }
        }

        // Lowercase two-digit hex per byte, compared as a plain string, so the manifest hash must
        // use the same form.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        // The length check catches a body that ended early.
        if (read != m.size || got != m.sha256) {
            part.delete()
            throw UpdateException(AppText.get(Res.string.sys_download_mismatch))
        }
        // A failed rename is an IOException, which `install` reports with the generic message.
        if (!part.renameTo(target)) throw IOException("Couldn't save the update")
        return target
    }

    /** Deletes partial downloads and installers that are not newer than the running version. */
    fun cleanUp() {
        // A missing folder yields null and nothing happens. Example with version 2.0 running:
        // Dornetra-1.9.msi and Dornetra-2.0.msi are deleted, Dornetra-2.1.msi is kept, and
        // every `.part` file is deleted.
        dir.listFiles()
            ?.filter { it.name.startsWith("Dornetra-") && (it.name.endsWith(".msi") || it.name.endsWith(".part")) }
            ?.filter {
                it.name.endsWith(".part") ||
                    !isNewer(it.name.removePrefix("Dornetra-").removeSuffix(".msi"), currentVersion)
            }
            ?.forEach { it.delete() }
    }

    /**
     * Checks that the MSI has a valid Authenticode signature whose signer
     * subject contains [expected].
     */
    private fun checkSigner(msi: File, expected: String) {
        // An unsigned file and a file signed by someone else get different messages.
        val subject = Authenticode.validSigner(msi)
            ?: throw UpdateException(AppText.get(Res.string.sys_update_unsigned))
        // A case-sensitive substring match on the subject.
        if (!subject.contains(expected)) {
            throw UpdateException(AppText.get(Res.string.sys_update_wrong_signer))
        }
    }

    /** Starts the downloaded MSI, relaunching the app afterwards when [relaunch] is set. */
    internal fun interface Installer {
        fun start(msi: File, relaunch: Boolean)
    }

    companion object {
        /** Moves the last install log out of an old update folder, then deletes that folder. */
        fun moveLegacy(legacy: File, dir: File) {
            // Nothing to do when the old folder is absent or is not a directory.
            if (!legacy.isDirectory) return
            // Best-effort: failures are ignored.
            runCatching {
                // Copies the log only if it exists, replacing one in `dir`. If the copy throws,
                // `runCatching` stops there and the old folder is kept.
                File(legacy, "last-install.txt").takeIf { it.isFile }
                    ?.copyTo(File(dir, "last-install.txt").also { dir.mkdirs() }, overwrite = true)
                legacy.deleteRecursively()
            }
        }

        /**
         * Public so callers can use the polling interval; the refocus limit stays private.
         */
        val CHECK_EVERY = 1.hours
        private val FOCUS_RECHECK = 15.minutes

        /** Fetches and verifies the feed once and returns a one-line report. */
        fun probe(feedUrl: String): String = try {
            // Uses a fresh default client, which sets no timeouts and does not follow redirects,
            // and always verifies with the production verifier.
            val response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI(feedUrl))
                    .header("User-Agent", "Dornetra/probe (Windows)")
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            val manifest = if (response.statusCode() == 200) {
                UpdateFeedVerifier.production.verify(response.body())
            } else null
            // Example reports: "update feed verified: 2.1 (50000000 bytes)" or "update feed 404:
            // not verified".
            manifest?.let { "update feed verified: ${it.version} (${it.size} bytes)" }
                ?: "update feed ${response.statusCode()}: not verified"
        } catch (e: Exception) {
            "update feed error: ${e::class.simpleName}: ${e.message}"
        }

        /**
         * Also used by `download` to decide whether an existing installer can be reused. The whole
         * file is read in 64 KiB chunks.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
