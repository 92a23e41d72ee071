/*
 * Drives AppState against a local HTTP server that serves an M3U list, an Xtream player_api
 * channel list and a refused Xtream login. Every store is a JSON file in one temp directory.
 * appState builds a fresh Platform over those files on each call, so a second AppState acts as a
 * restart. The tests poll fields with until, because loading runs on the coroutine scope. That
 * scope is cancelled, and the server stopped, after each test.
 */
package app.dornetra.ui.app

import app.dornetra.desktop.desktopRecorder
import app.dornetra.player.mpv.MpvPlayerEngine
import app.dornetra.until
import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.guide.GuideReminder
import app.dornetra.shared.guide.GuideReminders
import app.dornetra.shared.net.createHttpClient
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.ChannelChoices
import app.dornetra.shared.storage.CrashQueue
import app.dornetra.shared.storage.PlaylistStore
import app.dornetra.shared.storage.SessionStore
import app.dornetra.shared.storage.SettingsStore
import app.dornetra.shared.storage.WatchProgress
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class AppStateTest {
    private val dir: File = Files.createTempDirectory("app").toFile()
    private val http = createHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Collects reminders passed to onReminder, so a test can count how often one fires.
     */
    private val fired = mutableListOf<GuideReminder>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: String) = createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Two entries: the first has a tvg-id, a logo and a comma inside its name; the second has
        // only a name.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://l/n1.png\",News, Weather\nhttp://s/n1.ts\n#EXTINF:-1,Sport\nhttp://s/sp.ts\n")
        // Answers requests under /player_api.php with one channel, stream 7 named Movies with an
        // empty icon.
        serve("/player_api.php", """[{"stream_id":7,"name":"Movies","stream_icon":""}]""")
        // This more specific context catches requests under /refused and answers with auth 0.
        serve("/refused/player_api.php", """{"user_info":{"auth":0}}""")
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop(0)
    }

    private fun store(name: String) = AtomicFileBlobStore(dir.resolve(name))

    /**
     * The stores use fixed names in dir, so each call reads what earlier AppStates in the same
     * test wrote.
     */
    private fun appState(devPlaylist: Triple<String, String, String>? = null): AppState {
        val api = FakeDornetraApi()
        val playlists = PlaylistStore(store("playlists.json"))
        val entitlement = EntitlementStore(store("entitlement.json"))
        return AppState(
            Platform(
                false, http, api, playlists, SessionStore(store("session.json")), SettingsStore(store("settings.json")),
                ChannelChoices(store("choices.json")), { MpvPlayerEngine() }, { MpvPlayerEngine(muted = true) }, {}, devPlaylist,
                passkeys = null, deviceName = "PC", appVersion = "1.0.0", entitlementStore = entitlement, canCapture = true,
                crashes = CrashQueue(store("crashes.json")), country = null, presence = null,
                watchProgress = WatchProgress(store("progress.json")), prefersReducedMotion = { false }, updater = null,
                launchExternal = { _, _ -> }, recorder = desktopRecorder(http, api, playlists, entitlement),
                reminders = GuideReminders(store("reminders.json")), onReminder = { fired += it },
            ),
            scope,
        )
    }


    @Test
    fun `Starting goes to Welcome, empty fields are refused, an M3U list is parsed and kept across a restart`() {
        val app = appState()
        until { app.screen == Screen.Welcome }

        // Blank fields give the first message, and a server and user with no password give the
        // second.
        assertEquals("Enter an M3U URL, or a server, user name and password.", app.addPlaylist("", " ", "", ""))
        assertEquals("Enter the password.", app.addPlaylist("", "host", "u", ""))
        assertTrue(app.playlists().isEmpty())

        assertEquals(null, app.addPlaylist("$base/list.m3u", "", "", ""))
        until { app.channels.size == 2 }
        val news = app.channels[0]
        // The name keeps its own comma, so only the comma that ends the #EXTINF attributes splits
        // the line.
        assertEquals(listOf("News, Weather", "n1", "http://s/n1.ts", "http://l/n1.png"), listOf(news.name, news.id, news.url, news.logo))
        // With no tvg-id the id falls back to the name, and with no tvg-logo the logo is null.
        assertEquals(listOf("Sport", "Sport", null), app.channels[1].let { listOf(it.name, it.id, it.logo) })

        val again = appState()
        until { again.screen == Screen.Home && again.channels.size == 2 }
        again.deletePlaylist(again.playlists().single().id)
        // Deleting the only playlist takes the app back to Welcome.
        assertEquals(Screen.Welcome, again.screen)
    }

    @Test
    fun `the dev Xtream playlist is added once, a free account can't record, a reminder fires once, and a refused login is said plainly`() {
        // The password contains a space, which appears unencoded in the expected stream URL below.
        val app = appState(Triple(base, "u", "p w"))
        until { app.channels.isNotEmpty() }
        val movies = app.channels.single()
        assertEquals(listOf("7", "Movies", "$base/live/u/p w/7.ts", null), listOf(movies.id, movies.name, movies.url, movies.logo))
        app.deletePlaylist(app.playlists().single().id)
        // The dev playlist was deleted above, so a new AppState given the same dev triple must not
        // add it again and stays on Welcome.
        val again = appState(Triple(base, "u", "p w"))
        until { again.screen == Screen.Welcome }

        // With this setup the account is free, so record must answer with a message and start no
        // recording.
        app.record(movies)
        assertEquals("Recording needs Dornetra Pro.", app.message)
        assertTrue(app.platform.recorder.entries.value.isEmpty())

        app.remind(movies, 0)
        until { fired.isNotEmpty() }
        // Waits a further 1.5 s so that a repeat firing would show up in fired.
        runBlocking { delay(1_500) }
        assertEquals(listOf("Movies"), fired.map { it.title })
        // A fresh store over reminders.json sees the reminder marked fired, so the flag is kept on
        // disk.
        assertTrue(GuideReminders(store("reminders.json")).all.value.single().fired)

        // The refusal shows up later in app.message, prefixed by the server, so the test polls for
        // it.
        app.addPlaylist("", "$base/refused", "u", "wrong")
        until { app.message == "$base/refused: the panel refused the login" }
    }
}
