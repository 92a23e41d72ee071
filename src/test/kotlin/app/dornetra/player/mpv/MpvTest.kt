/*
 * Runs the mpv-backed engine, muted, on a ten-second MPEG-TS file made by ffmpeg. It waits on the
 * state and frame flows for playback, then for failure on a missing file. It also checks that the
 * log scrubber masks passwords in three URL shapes.
 */
package app.dornetra.player.mpv

import app.dornetra.makeTestStream
import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.StreamContainer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MpvTest {
    @Test
    fun `a local MPEG-TS stream plays and renders frames, a missing one fails`() = runBlocking<Unit> {
        val ts = Files.createTempFile("test", ".ts").toFile()
        makeTestStream(ts)

        val engine = MpvPlayerEngine(muted = true)
        try {
            engine.play(MediaSource(ts.path, StreamContainer.MpegTs))
            withTimeout(20_000) { engine.state.first { it == PlaybackState.Playing } }
            assertNotNull(withTimeout(10_000) { engine.frame.first { it != null } })

            // The nanoTime suffix gives a name no earlier run has created, so opening it has to
            // fail.
            engine.play(MediaSource(ts.resolveSibling("missing-${System.nanoTime()}.ts").path, StreamContainer.MpegTs))
            assertIs<PlaybackState.Failed>(withTimeout(20_000) { engine.state.first { it is PlaybackState.Failed } })
        } finally {
            // Released in finally so that a timed-out wait does not leave the player running.
            engine.release()
        }
    }

    @Test
    fun `passwords in stream URLs are scrubbed from log lines`() {
        // The three masked shapes are the segment after the user in /live/user/pass/, the password
        // query value, and the password in user:pass@host.
        assertEquals(
            "open http://h/live/user/***/7.ts and http://h/player_api.php?username=u&password=*** and http://u:***@h/x",
            MpvLog.scrub("open http://h/live/user/s3cret/7.ts and http://h/player_api.php?username=u&password=s3cret and http://u:s3cret@h/x"),
        )
    }
}
