/*
 * Exercises Recorder with a reflective proxy implementing DornetraApi, on which any call throws.
 * Recordings persist to recordings.json in a temp directory, and files go to an out folder. The
 * tests check three things: refusal without Pro, where desktopRecorder saves files, and a full
 * recording. For the full recording, a generated MPEG-TS is streamed from a local HTTP server and
 * the recording is stopped. The test then checks that the file stops growing, decodes under
 * ffprobe, and is listed as Done by a fresh Recorder over the same store.
 */
package app.dornetra.shared.recorder

import app.dornetra.desktop.desktopRecorder
import app.dornetra.makeTestStream
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.net.createHttpClient
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.Credentials
import app.dornetra.shared.storage.PlaylistStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RecorderTest {
    private val tmp: File = Files.createTempDirectory("rec").toFile()
    private val store = AtomicFileBlobStore(File(tmp, "recordings.json"))
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DornetraApi::class.java)) { _, _, _ -> error("unused") } as DornetraApi
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun recorder(server: String = "http://127.0.0.1:1") = Recorder(
        http = createHttpClient(), api = api, credentials = { Credentials(server, "u", "p") },
        files = FileRecordingFiles(File(tmp, "out"), "Out"), recordings = store, scope = scope,
        m3uUrl = { null }, userAgent = { null },
    )

    @Test
    fun refusedWithoutPro() {
        val r = recorder()
        // pro is never set in this test, so record must throw and leave no entry, no store file
        // and no output directory behind.
        assertFailsWith<RecordingRefusedException> { r.record("p", "1", "News") }
        assertTrue(r.entries.value.isEmpty())
        assertTrue(!store.file.exists() && !File(tmp, "out").exists())
    }

    @Test
    fun desktopRecorderSavesUnderVideos() {
        val r = desktopRecorder(createHttpClient(), api, PlaylistStore(AtomicFileBlobStore(File(tmp, "playlists.json"))),
            EntitlementStore(AtomicFileBlobStore(File(tmp, "entitlement.json"))))
        assertEquals(File(File(System.getProperty("user.home"), "Videos"), "Dornetra"), r.files.dir)
    }

    @Test
    fun recordsUntilStopped() = runBlocking {
        val ts = File(tmp, "source.ts")
        makeTestStream(ts)
        // 188 bytes is one MPEG-TS packet, so each chunk is 64 whole packets, 12,032 bytes.
        val chunks = ts.readBytes().asList().chunked(188 * 64).map { it.toByteArray() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/live/u/p/7.ts") { ex ->
                ex.sendResponseHeaders(200, 0)
                // runCatching keeps a write failure, as when the client goes away after stop, from
                // escaping the handler.
                runCatching { ex.responseBody.use { out -> chunks.forEach { out.write(it); out.flush(); Thread.sleep(5) } } }
            }
            start()
        }
        try {
            // pro is a settable check, and forcing it to true lets record start.
            val r = recorder("http://127.0.0.1:${server.address.port}").apply { pro = { true } }
            val entry = r.record("p", "7", "News: 9/10")
            assertEquals(RecordingStatus.Recording, entry.status)
            val path = withTimeout(5_000) { r.entries.first { it.single().path != null }.single().path!! }
            val file = File(path)
            // Both ':' and '/' in "News: 9/10" come out as '_', giving a name starting "News_
            // 9_10".
            assertTrue(file.name.endsWith(".ts") && file.name.startsWith("News_ 9_10"))
            // 50,000 bytes is a little over four 12,032-byte chunks, enough frames for the ffprobe
            // count below.
            withTimeout(5_000) { while (file.length() < 50_000) delay(20) }
            r.stop(entry.id)
            assertEquals(RecordingStatus.Done, r.entries.value.single().status)
            // The size is sampled 200 ms after stop and again 300 ms later; any growth means
            // writing carried on after stop.
            delay(200)
            val size = file.length()
            delay(300)
            assertEquals(size, file.length(), "the file is closed after stop")
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-count_frames",
                "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", path).start()
            val streams = probe.inputStream.bufferedReader().readText()
            // In csv mode ffprobe prints "h264,<frames>", and no match counts as 0 frames.
            val frames = Regex("h264,(\\d+)").find(streams)?.groupValues?.get(1)?.toInt() ?: 0
            assertTrue(probe.waitFor() == 0 && frames > 10, "playable: $streams")
            // A new Recorder reads the same recordings.json, as after a restart.
            val again = recorder().entries.value.single()
            assertEquals(entry.id, again.id)
            assertEquals(RecordingStatus.Done, again.status)
            assertEquals(path, again.path)
        } finally {
            // Cancelling the scope ends any recording coroutine still running.
            scope.cancel()
            server.stop(0)
        }
    }
}
