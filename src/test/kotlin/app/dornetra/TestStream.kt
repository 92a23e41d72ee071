package app.dornetra

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.assertTrue

/** Writes a 10-second H.264 MPEG-TS test picture to [ts] with ffmpeg. */
fun makeTestStream(ts: File) {
    val ffmpeg = ProcessBuilder(
        "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=25",
        "-t", "10", "-c:v", "libx264", "-preset", "ultrafast", "-f", "mpegts", ts.path,
    ).inheritIO().start()
    assertTrue(ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0)
}
