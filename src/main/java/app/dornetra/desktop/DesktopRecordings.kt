/*
 * Builds the desktop Recorder. It picks the output folder and its display label, backs the
 * recordings store with recordings.json under the data directory, and runs work on a
 * single-threaded IO scope. It also resolves playlist details by id and registers the process
 * host.
 */
package app.dornetra.desktop

import app.dornetra.shared.api.Plan
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.recorder.FileRecordingFiles
import app.dornetra.shared.recorder.Recorder
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.PlaylistStore
import app.dornetra.shared.storage.desktopDataDir
import io.ktor.client.HttpClient
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds the desktop recorder, saving under the user's videos folder. */
fun desktopRecorder(
    http: HttpClient,
    api: DornetraApi,
    playlists: PlaylistStore,
    entitlement: EntitlementStore,
): Recorder {
    val home = System.getProperty("user.home")
    // Overridable through DORNETRA_RECORDINGS_DIR.
    val dir = System.getenv("DORNETRA_RECORDINGS_DIR")?.takeIf { it.isNotBlank() }
        ?.let { File(it) }
        ?: when {
            // Every non-mac system gets Dornetra under the Videos folder.
            isMac() -> File(home, "Movies/Dornetra")
            else -> File(home, "Videos/Dornetra")
        }
    // This is only a label for users, and it follows the platform even when the environment
    // variable moves the real folder.
    val place = if (isMac()) "Movies › Dornetra" else "Videos › Dornetra"
    val files = FileRecordingFiles(dir, place)
    // The data directory is created first so the store file has somewhere to live.
    val store = AtomicFileBlobStore(desktopDataDir().also { it.mkdirs() }.resolve("recordings.json"))
    // Each lookup returns null when no non-deleted playlist of the right kind has that id.
    // Credentials skip M3U playlists, while m3uUrl takes only M3U ones.
    return Recorder(
        http = http,
        api = api,
        credentials = { id -> playlists.playlists().firstOrNull { it.id == id && !it.isDeleted && !it.isM3u }?.credentials() },
        files = files,
        recordings = store,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
        m3uUrl = { id -> playlists.playlists().firstOrNull { it.id == id && !it.isDeleted && it.isM3u }?.server },
        // The playlist's user agent, whatever its kind.
        userAgent = { id -> playlists.playlists().find { it.id == id && !it.isDeleted }?.userAgent },
    ).apply {
        // Recording is a Pro perk, read from the entitlement claims.
        pro = {
            val claims = entitlement.claims()
            claims != null && claims.planFor(claims.account, Clock.System.now()) == Plan.Pro
        }
        // Recorder activity now reaches DesktopRecorderHost, which drives keep-awake and
        // keepRunning.
        host = DesktopRecorderHost
    }
}
