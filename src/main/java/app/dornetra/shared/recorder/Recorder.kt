/*
 * Records live channels to MPEG-TS files: the output folder, the recordings list kept in
 * recordings.json, and the jobs that wait for a scheduled start and then copy a channel's stream
 * into its file until it is stopped or the stream ends. Recording is a Pro perk.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.Credentials
import app.dornetra.shared.storage.load
import app.dornetra.shared.storage.parseM3u
import app.dornetra.shared.storage.save
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** Where recordings go: [dir] on disk, shown to users as [place]. */
class FileRecordingFiles(val dir: File, val place: String) {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm")

    /** Creates a new, empty .ts file named after [title] and the time, never reusing a name. */
    fun create(title: String): File {
        dir.mkdirs()
        val safe = title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().trim('.').take(80)
        val base = "${safe.ifEmpty { "Recording" }} ${LocalDateTime.now().format(stamp)}"
        var file = File(dir, "$base.ts")
        var n = 2
        while (!file.createNewFile()) file = File(dir, "$base (${n++}).ts")
        return file
    }
}

/** The process side of the recorder, told what is recording and when the next one starts. */
interface RecorderHost {
    /** The entries now recording; empty when none. */
    fun activeChanged(running: List<RecordingEntry>)

    /** The earliest scheduled start, or null when nothing is scheduled. */
    fun nextStartChanged(at: Instant?)
}

@Serializable
enum class RecordingStatus { Scheduled, Recording, Done, Failed, Stopped }

/** One recording; [start] and [end] are epoch ms, [path] is set once its file exists. */
@Serializable
data class RecordingEntry(
    val id: String,
    val title: String,
    val status: RecordingStatus,
    val playlistId: String,
    val channelId: String,
    val start: Long,
    val end: Long? = null,
    val path: String? = null,
    val error: String? = null,
)

/** Thrown by [Recorder.record] when recording is not allowed. */
class RecordingRefusedException(message: String) : Exception(message)

/**
 * Records channels of the saved playlists. Entries left Scheduled or Recording by an earlier run
 * are marked Failed at start-up, since nothing carried them over.
 */
class Recorder(
    private val http: HttpClient,
    private val api: DornetraApi,
    private val credentials: (String) -> Credentials?,
    val files: FileRecordingFiles,
    private val recordings: AtomicFileBlobStore,
    private val scope: CoroutineScope,
    private val m3uUrl: (String) -> String?,
    private val userAgent: (String) -> String?,
) {
    /** Whether the account has Pro; [record] refuses without it. */
    var pro: () -> Boolean = { false }
    var host: RecorderHost? = null

    private val serializer = ListSerializer(RecordingEntry.serializer())
    private val jobs = ConcurrentHashMap<String, Job>()
    private val _entries = MutableStateFlow(recordings.load(serializer, emptyList()))
    val entries: StateFlow<List<RecordingEntry>> = _entries.asStateFlow()

    init {
        if (_entries.value.any { !it.finished }) {
            change { all -> all.map { if (it.finished) it else it.ended(RecordingStatus.Failed, "Interrupted: the app was closed.") } }
        }
    }

    /** Records [channelId] of [playlistId] now, or from [start] when that is still ahead. */
    fun record(playlistId: String, channelId: String, title: String, start: Instant? = null): RecordingEntry {
        if (!pro()) throw RecordingRefusedException("Recording needs Dornetra Pro.")
        val now = Clock.System.now()
        val later = start != null && start > now
        val entry = RecordingEntry(
            UUID.randomUUID().toString(), title,
            if (later) RecordingStatus.Scheduled else RecordingStatus.Recording,
            playlistId, channelId, (if (later) start else now).toEpochMilliseconds(),
        )
        change { it + entry }
        scope.launch(start = CoroutineStart.LAZY) { run(entry) }.also { jobs[entry.id] = it }.start()
        return entry
    }

    /** Stops [id]: the file is closed and the entry is Done, or Stopped if it had not started. */
    fun stop(id: String) {
        jobs.remove(id)?.cancel()
        val was = _entries.value.find { it.id == id }?.status
        finish(id, if (was == RecordingStatus.Scheduled) RecordingStatus.Stopped else RecordingStatus.Done)
    }

    private suspend fun run(entry: RecordingEntry) {
        try {
            delay(entry.start - Clock.System.now().toEpochMilliseconds())
            update(entry.id) { it.copy(status = RecordingStatus.Recording) }
            val agent = userAgent(entry.playlistId)
            val url = streamUrl(entry.playlistId, entry.channelId, agent)
                ?: error("The channel is no longer in its playlist.")
            val file = files.create(entry.title)
            update(entry.id) { it.copy(path = file.path) }
            http.prepareGet(url) { agent?.let { header(HttpHeaders.UserAgent, it) } }.execute { response ->
                if (!response.status.isSuccess()) error("The server answered ${response.status}.")
                file.outputStream().use { response.bodyAsChannel().copyTo(it) }
            }
            finish(entry.id, RecordingStatus.Done)
        } catch (e: CancellationException) {
            finish(entry.id, RecordingStatus.Done)
            throw e
        } catch (e: Exception) {
            finish(entry.id, RecordingStatus.Failed, e.message ?: e.toString())
        } finally {
            jobs.remove(entry.id)
        }
    }

    /** The channel's stream: its Xtream URL, or its entry in the playlist's M3U list. */
    private suspend fun streamUrl(playlistId: String, channelId: String, agent: String?): String? {
        credentials(playlistId)?.let { return it.liveUrl(channelId) }
        val list = m3uUrl(playlistId) ?: return null
        val response = http.get(list) { agent?.let { header(HttpHeaders.UserAgent, it) } }
        if (!response.status.isSuccess()) error("The playlist server answered ${response.status}.")
        return parseM3u(response.bodyAsText()).firstOrNull { it.id == channelId }?.url
    }

    private val RecordingEntry.finished
        get() = status != RecordingStatus.Scheduled && status != RecordingStatus.Recording

    private fun RecordingEntry.ended(status: RecordingStatus, error: String? = null) =
        copy(status = status, error = error, end = end ?: Clock.System.now().toEpochMilliseconds())

    private fun finish(id: String, status: RecordingStatus, error: String? = null) =
        update(id) { it.ended(status, error) }

    /** Changes [id] unless it already ended, so a stop and the job's own ending agree. */
    private fun update(id: String, how: (RecordingEntry) -> RecordingEntry) =
        change { all -> all.map { if (it.id == id && !it.finished) how(it) else it } }

    /** Applies [how], saves the list and tells the host; a no-op change does nothing. */
    private fun change(how: (List<RecordingEntry>) -> List<RecordingEntry>) {
        val now = synchronized(this) {
            val old = _entries.value
            how(old).takeIf { it != old }?.also {
                recordings.save(serializer, it)
                _entries.value = it
            }
        } ?: return
        host?.activeChanged(now.filter { it.status == RecordingStatus.Recording })
        host?.nextStartChanged(
            now.filter { it.status == RecordingStatus.Scheduled }.minOfOrNull { it.start }
                ?.let { Instant.fromEpochMilliseconds(it) },
        )
    }
}
