/*
 * The app's state: the platform's services (Platform), the screen shown (Screen), the channels of
 * the saved playlists, and the actions the screens, the menu bar and the tray call.
 */
package app.dornetra.ui.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dornetra.player.mpv.MpvPlayerEngine
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.auth.Passkeys
import app.dornetra.shared.auth.SignIn
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.guide.GuideReminder
import app.dornetra.shared.guide.GuideReminders
import app.dornetra.shared.presence.Presence
import app.dornetra.shared.recorder.Recorder
import app.dornetra.shared.storage.ChannelChoices
import app.dornetra.shared.storage.CrashQueue
import app.dornetra.shared.storage.Playlist
import app.dornetra.shared.storage.PlaylistStore
import app.dornetra.shared.storage.SessionStore
import app.dornetra.shared.storage.SettingsStore
import app.dornetra.shared.storage.WatchProgress
import app.dornetra.shared.storage.parseM3u
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** What the desktop (or another host) gives the app. */
class Platform(
    val isTv: Boolean,
    val http: HttpClient,
    val api: DornetraApi,
    val playlists: PlaylistStore,
    val session: SessionStore,
    val settings: SettingsStore,
    val channelChoices: ChannelChoices,
    /** A new player engine with sound, for the Player screen. */
    val engine: () -> MpvPlayerEngine,
    /** A new muted engine, for each tile of Multiview. */
    val mutedEngine: () -> MpvPlayerEngine,
    val openUrl: (String) -> Unit,
    /** An Xtream login (host, user, password) to add on first start, for development. */
    val devPlaylist: Triple<String, String, String>?,
    val passkeys: Passkeys?,
    val deviceName: String,
    val appVersion: String,
    val entitlementStore: EntitlementStore,
    val canCapture: Boolean,
    val crashes: CrashQueue,
    val country: String?,
    val presence: Presence?,
    val watchProgress: WatchProgress,
    val prefersReducedMotion: () -> Boolean,
    val updater: AppUpdates?,
    val launchExternal: (url: String, title: String) -> Unit,
    val recorder: Recorder,
    val reminders: GuideReminders,
    /** Called when a reminder's start comes. */
    val onReminder: (GuideReminder) -> Unit,
)

/** A live channel of a saved playlist. */
data class Channel(val playlistId: String, val id: String, val name: String, val url: String, val logo: String?)

/**
 * Starting is a plain class while the other argument-free screens are data objects, so two
 * Starting instances never compare equal, whereas each data object equals itself.
 */
sealed interface Screen {
    /** Reading the saved playlists. */
    class Starting : Screen
    data object Welcome : Screen
    data object AddPlaylist : Screen
    data object Home : Screen
    data class Player(val channel: Channel) : Screen
    data class Multiview(val channels: List<Channel>) : Screen
    data object Search : Screen
    data object ChannelSearch : Screen
    data object Settings : Screen
    data object Recordings : Screen
}

/**
 * Keeps screen and channels in Compose state, so the UI redraws when they change, and only
 * AppState's own methods set them. The init block starts its four coroutines on scope, and they
 * run alongside each other.
 */
class AppState(val platform: Platform, private val scope: CoroutineScope) {
    /**
     * Stays on Starting until start() picks Welcome or Home.
     */
    var screen: Screen by mutableStateOf(Screen.Starting())
        private set
    /**
     * Replaced as a whole by goHome; stays empty until the first load finishes.
     */
    var channels: List<Channel> by mutableStateOf(emptyList())
        private set
    /** A short message shown at the bottom of the window, or null. */
    var message: String? by mutableStateOf(null)
    val reminders: GuideReminders get() = platform.reminders
    val signIn = SignIn(platform.api, platform.session, platform.entitlementStore, platform.passkeys)

    /**
     * start and reportCrashes each run once, watchReminders loops for good, and the openedReminder
     * collector lives as long as scope does.
     */
    init {
        scope.launch { start() }
        scope.launch { watchReminders() }
        scope.launch { reportCrashes() }
        // openReminder sets the flow back to null, so opening the same reminder again is a new
        // value and gets collected again.
        scope.launch { platform.reminders.openedReminder.collect { r -> r?.let(::openReminder) } }
    }

    private suspend fun start() {
        platform.devPlaylist?.let { (host, user, pass) ->
            if (platform.settings["dev_playlist_added"] == null) {
                val server = if (host.startsWith("http")) host else "http://$host"
                platform.playlists.add(Playlist(name = host, server = server, isM3u = false, username = user, password = pass))
                platform.settings["dev_playlist_added"] = "true"
            }
        }
        // Welcome when no undeleted playlist is left; otherwise Home, with its channels still
        // loading.
        if (playlists().isEmpty()) screen = Screen.Welcome else goHome()
        // The screen is already set, so refreshing sign-in does not hold it up, and a failure such
        // as being offline is swallowed.
        runCatching { signIn.refresh() }
    }

    /**
     * Deleted playlists stay in the store with a mark and are filtered out here, so callers see
     * only live ones.
     */
    fun playlists(): List<Playlist> = platform.playlists.playlists().filter { !it.isDeleted }

    fun goHome() {
        screen = Screen.Home
        // Home shows first and the channels follow. Playlists load one after another, and one that
        // fails adds no channels and shows "name: error". Each say replaces the last one, so only
        // the last failure stays on screen.
        scope.launch { channels = playlists().flatMap { p -> runCatching { channelsOf(p) }.getOrElse { e -> say("${p.name}: ${e.message}"); emptyList() } } }
    }

    /** The channels of [p]: its M3U list parsed, or the live streams its Xtream panel lists. */
    private suspend fun channelsOf(p: Playlist): List<Channel> {
        val credentials = p.credentials()
        if (credentials == null) {
            // A null login means an M3U list, fetched with the playlist's user agent if it has
            // one.
            val response = platform.http.get(p.server) { p.userAgent?.let { header(HttpHeaders.UserAgent, it) } }
            // check throws IllegalStateException, which goHome catches and shows as, for example,
            // "name: the list answered 404".
            check(response.status.isSuccess()) { "the list answered ${response.status.value}" }
            // The entry's tvg-id, or its name, becomes the channel id, which is the same id the
            // recorder later looks up in the list.
            return parseM3u(response.bodyAsText()).map { Channel(p.id, it.id, it.name, it.url, it.logo) }
        }
        // The Xtream login goes in query parameters; this request sends no user agent header.
        val response = platform.http.get("${credentials.server.trimEnd('/')}/player_api.php") {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", "get_live_streams")
        }
        check(response.status.isSuccess()) { "the panel answered ${response.status.value}" }
        val streams = Json.parseToJsonElement(response.bodyAsText())
        // A successful panel answer is a JSON array, and any other JSON is taken as a refused
        // login. A body that is not JSON throws from parseToJsonElement, and goHome catches that
        // too.
        check(streams is JsonArray) { "the panel refused the login" }
        return streams.map {
            val o = it.jsonObject
            val id = o.getValue("stream_id").jsonPrimitive.content
            // The name falls back to the id, and a blank icon becomes null.
            Channel(p.id, id, o["name"]?.jsonPrimitive?.content ?: id, credentials.liveUrl(id), o["stream_icon"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank))
        }
    }

    /** Adds a playlist; returns the reason when a field is missing. */
    fun addPlaylist(m3uUrl: String, host: String, user: String, pass: String): String? {
        val playlist = when {
            m3uUrl.isNotBlank() -> Playlist(name = m3uUrl.substringAfter("://").substringBefore('/'), server = m3uUrl.trim(), isM3u = true)
            // The fields are checked in order, and only the first missing one is reported. The
            // password is not trimmed, but the host and user are.
            host.isBlank() && user.isBlank() && pass.isBlank() -> return "Enter an M3U URL, or a server, user name and password."
            host.isBlank() -> return "Enter the server."
            user.isBlank() -> return "Enter the user name."
            pass.isBlank() -> return "Enter the password."
            else -> Playlist(name = host.trim(), server = host.trim().let { if (it.startsWith("http")) it else "http://$it" }, isM3u = false, username = user.trim(), password = pass)
        }
        // The new playlist has a fresh random id, so add appends it and replaces nothing.
        platform.playlists.add(playlist)
        goHome()
        return null
    }

    fun deletePlaylist(id: String) {
        platform.playlists.delete(id)
        // Deleting the last playlist falls back to Welcome.
        if (playlists().isEmpty()) screen = Screen.Welcome else goHome()
    }

    fun addPlaylistScreen() { screen = Screen.AddPlaylist }
    fun play(channel: Channel) {
        // Saved as the last channel chosen in its playlist before the Player opens.
        platform.channelChoices.choose(channel.playlistId, channel.id)
        screen = Screen.Player(channel)
    }
    /**
     * Multiview gets at most the first four channels.
     */
    fun openMultiview(channels: List<Channel>) { screen = Screen.Multiview(channels.take(4)) }
    fun openSettings() { screen = Screen.Settings }
    fun openSearch() { screen = Screen.Search }
    fun openChannelSearch() { screen = Screen.ChannelSearch }
    fun openRecordings() { screen = Screen.Recordings }

    /** Records [channel] now; a free account is refused with the recorder's message. */
    fun record(channel: Channel) = runCatching { platform.recorder.record(channel.playlistId, channel.id, channel.name) }
        .fold({ say("Recording ${channel.name}") }, { say(it.message ?: "Couldn't record.") })

    /**
     * The recorder marks the entry Stopped when it had not started yet, and Done otherwise.
     */
    fun stopRecording(id: String) = platform.recorder.stop(id)

    /** Sets a reminder for [channel], [minutes] from now. */
    fun remind(channel: Channel, minutes: Long) {
        // Minutes become epoch ms, so 15 minutes puts the start 900_000 ms from now.
        val at = Clock.System.now().toEpochMilliseconds() + minutes * 60_000
        platform.reminders.add(GuideReminder(title = channel.name, channelName = channel.name, playlistId = channel.playlistId, channelId = channel.id, startMs = at))
        say("Reminder set for ${channel.name} in $minutes min")
    }

    fun say(text: String) { message = text }

    /**
     * Checks once a second. due marks each returned reminder as fired, so each one comes out only
     * once.
     */
    private suspend fun watchReminders() {
        while (true) {
            platform.reminders.due(Clock.System.now()).forEach { r ->
                say("Reminder: ${r.title} on ${r.channelName}")
                platform.onReminder(r)
            }
            delay(1_000)
        }
    }

    private fun openReminder(r: GuideReminder) {
        platform.reminders.opened()
        // When the channel is not in the loaded list, for example before the first load or after
        // its playlist was removed, nothing opens and the request is dropped.
        channels.firstOrNull { it.playlistId == r.playlistId && it.id == r.channelId }?.let(::play)
    }

    private suspend fun reportCrashes() {
        // Runs once at start. Each report is removed only after it is sent, and a failed send
        // leaves it for the next start.
        platform.crashes.pending().forEach { report ->
            if (runCatching { platform.api.reportCrash(report) }.isSuccess) platform.crashes.remove(report)
        }
    }
}
