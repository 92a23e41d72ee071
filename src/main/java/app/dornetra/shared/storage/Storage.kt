/*
 * Per-user storage on the desktop: the data folder, whole-file text blobs written atomically, and
 * the small JSON-backed stores the app keeps there (session, settings, channel choice, watch
 * progress, crash queue), each in its own file so it survives a restart.
 */
package app.dornetra.shared.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal val storeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The app's per-user data folder: %APPDATA%\Dornetra, ~/Library/Application Support/Dornetra or ~/.local/share/Dornetra. */
fun desktopDataDir(): File {
    val os = System.getProperty("os.name").orEmpty()
    val home = System.getProperty("user.home")
    return when {
        os.startsWith("Windows") -> File(System.getenv("APPDATA") ?: home, "Dornetra")
        os.startsWith("Mac") -> File(home, "Library/Application Support/Dornetra")
        else -> File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share", "Dornetra")
    }
}

/** A whole text blob in one file; a write goes to a temp file that is then moved into place. */
class AtomicFileBlobStore(val file: File) {
    @Synchronized
    fun read(): String? = file.takeIf { it.isFile }?.readText()

    @Synchronized
    fun write(text: String) {
        file.absoluteFile.parentFile.mkdirs()
        val temp = File(file.absoluteFile.parentFile, file.name + ".tmp")
        temp.writeText(text)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** Reads [store] as JSON of [serializer], or [default] when it is missing or unreadable. */
internal fun <T> AtomicFileBlobStore.load(serializer: KSerializer<T>, default: T): T =
    read()?.let { runCatching { storeJson.decodeFromString(serializer, it) }.getOrNull() } ?: default

internal fun <T> AtomicFileBlobStore.save(serializer: KSerializer<T>, value: T) =
    write(storeJson.encodeToString(serializer, value))

/** This installation's anonymous id: made once, then read back. */
fun deviceId(store: AtomicFileBlobStore): String =
    synchronized(store) {
        store.read()?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().also(store::write)
    }

@Serializable
private data class Session(val token: String? = null, val account: String? = null)

/** The signed-in session: the API's bearer token and the account it belongs to. */
class SessionStore(private val store: AtomicFileBlobStore) {
    private var session = store.load(Session.serializer(), Session())

    fun token(): String? = session.token

    fun account(): String? = session.account

    fun save(token: String, account: String) {
        session = Session(token, account)
        store.save(Session.serializer(), session)
    }

    fun clear() {
        session = Session()
        store.save(Session.serializer(), session)
    }
}

private val stringMap = MapSerializer(String.serializer(), String.serializer())

/** Plain string settings by key. */
class SettingsStore(private val store: AtomicFileBlobStore) {
    private val values = store.load(stringMap, emptyMap()).toMutableMap()

    operator fun get(key: String): String? = synchronized(values) { values[key] }

    operator fun set(key: String, value: String) = synchronized(values) {
        values[key] = value
        store.save(stringMap, values)
    }
}

/** The channel last chosen in each playlist. */
class ChannelChoices(private val store: AtomicFileBlobStore) {
    private val chosen = store.load(stringMap, emptyMap()).toMutableMap()

    fun last(playlistId: String): String? = synchronized(chosen) { chosen[playlistId] }

    fun choose(playlistId: String, channelId: String) = synchronized(chosen) {
        chosen[playlistId] = channelId
        store.save(stringMap, chosen)
    }
}

private val longMap = MapSerializer(String.serializer(), Long.serializer())

/** Seconds watched per channel, summed over sessions. */
class WatchProgress(private val store: AtomicFileBlobStore) {
    private val seconds = store.load(longMap, emptyMap()).toMutableMap()

    fun watched(channelId: String): Long = synchronized(seconds) { seconds[channelId] ?: 0 }

    fun add(channelId: String, watchedSeconds: Long) = synchronized(seconds) {
        seconds[channelId] = (seconds[channelId] ?: 0) + watchedSeconds
        store.save(longMap, seconds)
    }
}

private val stringList = ListSerializer(String.serializer())

/** Crash reports waiting to be sent; kept on disk until the API has taken them. */
class CrashQueue(private val store: AtomicFileBlobStore) {
    fun add(report: String) = synchronized(this) { store.save(stringList, pending() + report) }

    fun pending(): List<String> = synchronized(this) { store.load(stringList, emptyList()) }

    fun remove(report: String) = synchronized(this) { store.save(stringList, pending() - report) }
}

private fun dataFile(name: String) = AtomicFileBlobStore(File(desktopDataDir(), name))

fun desktopSessionStore() = SessionStore(dataFile("session.json"))
fun desktopPlaylistStore() = PlaylistStore(dataFile("playlists.json"))
fun desktopSettingsStore() = SettingsStore(dataFile("settings.json"))
fun desktopChannelChoices() = ChannelChoices(dataFile("channel-choices.json"))
fun desktopWatchProgress() = WatchProgress(dataFile("watch-progress.json"))
fun desktopCrashQueue() = CrashQueue(dataFile("crashes.json"))
fun desktopEntitlementStore() = app.dornetra.shared.entitlement.EntitlementStore(dataFile("entitlement.json"))
