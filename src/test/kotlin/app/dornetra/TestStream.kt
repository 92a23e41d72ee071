package app.dornetra

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Writes a 10-second H.264 MPEG-TS test picture to [ts] with ffmpeg. */
fun makeTestStream(ts: File) {
    val ffmpeg = ProcessBuilder(
        "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=25",
        "-t", "10", "-c:v", "libx264", "-preset", "ultrafast", "-f", "mpegts", ts.path,
    ).inheritIO().start()
    assertTrue(ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0)
}

/** Waits until [check] holds, failing after [timeoutMs]. */
fun until(timeoutMs: Long = 5_000, check: () -> Boolean) = runBlocking { withTimeout(timeoutMs) { while (!check()) delay(20) } }
