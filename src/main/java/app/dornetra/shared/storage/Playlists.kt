/*
 * Saved playlists (an M3U list URL, or an Xtream-style panel with a user and password), the store
 * that keeps them in playlists.json, and the M3U parser that both the channel list and the
 * recorder read a list with.
 */
package app.dornetra.shared.storage

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** An Xtream panel login: [server] is the panel's base URL. */
data class Credentials(val server: String, val username: String, val password: String) {
    /** The MPEG-TS URL of a live stream on this panel. */
    fun liveUrl(streamId: String) = "${server.trimEnd('/')}/live/$username/$password/$streamId.ts"
}

@Serializable
data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    /** The M3U list URL, or the Xtream panel's base URL. */
    val server: String,
    val isM3u: Boolean,
    val username: String = "",
    val password: String = "",
    val userAgent: String? = null,
    val isDeleted: Boolean = false,
) {
    /** The Xtream login, or null for an M3U list. */
    fun credentials(): Credentials? = if (isM3u) null else Credentials(server, username, password)
}

/** The saved playlists; a deleted one stays in the file, marked, until it is added again. */
class PlaylistStore(private val store: AtomicFileBlobStore) {
    private val serializer = ListSerializer(Playlist.serializer())

    fun playlists(): List<Playlist> = synchronized(this) { store.load(serializer, emptyList()) }

    fun add(playlist: Playlist) = synchronized(this) {
        store.save(serializer, playlists().filter { it.id != playlist.id } + playlist)
    }

    fun delete(id: String) = synchronized(this) {
        store.save(serializer, playlists().map { if (it.id == id) it.copy(isDeleted = true) else it })
    }
}

/** One channel of an M3U list; [id] is its tvg-id, or its name when it has none. */
data class M3uEntry(val id: String, val name: String, val url: String, val logo: String?)

private val attribute = Regex("""([\w-]+)="([^"]*)"""")

/** Reads the #EXTINF entries of an M3U list; lines that are neither tags nor URLs are skipped. */
fun parseM3u(text: String): List<M3uEntry> {
    val entries = mutableListOf<M3uEntry>()
    var info: String? = null
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        when {
            line.startsWith("#EXTINF", ignoreCase = true) -> info = line
            line.isEmpty() || line.startsWith("#") -> Unit
            else -> {
                val tags = info.orEmpty()
                val found = attribute.findAll(tags).toList()
                val attrs = found.associate { it.groupValues[1] to it.groupValues[2] }
                // The display name follows the first comma after the last attribute.
                val name = tags.substring(found.lastOrNull()?.range?.last?.plus(1) ?: 0)
                    .substringAfter(',', "").trim().ifEmpty { attrs["tvg-name"] ?: line }
                entries += M3uEntry(attrs["tvg-id"]?.takeIf { it.isNotBlank() } ?: name, name, line, attrs["tvg-logo"]?.takeIf { it.isNotBlank() })
                info = null
            }
        }
    }
    return entries
}
