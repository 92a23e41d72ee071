/*
 * Runs a standalone playback check: a Compose desktop window hosts the mpv-backed video surface,
 * and a launched coroutine starts muted MPEG-TS playback of the URL and waits up to 30 s for the
 * Playing state. It then screen-captures the window content twice, one second apart. The sampling
 * helpers count distinct coarse colours and the fraction of sampled pixels that changed. The
 * verdict and the second capture are written next to the report, and the exit code mirrors the
 * result.
 */
package app.dornetra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.StreamContainer
import app.dornetra.player.mpv.MpvPlayerEngine
import app.dornetra.ui.video.VideoSurface

import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the real player surface, starts playback through the engine's own play() API,
 * and samples pixels from the composited window via java.awt.Robot.
 * Writes a verdict file and exits 0/1 accordingly.
 */
fun runPlaybackProbe(out: String, url: String) {
    // Set inside the coroutine and read after application returns; exitProcessOnExit = false is
    // what lets control reach the exitProcess call below.
    var passed = false
    val report = File(out)
    application(exitProcessOnExit = false) {
        val engine = remember { MpvPlayerEngine() }
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(position = WindowPosition(Alignment.Center), width = 960.dp, height = 540.dp),
            title = "Dornetra playback probe",
            alwaysOnTop = true,
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                VideoSurface(engine, Modifier.fillMaxSize())
                Text("Dornetra playback probe", color = Color.White, modifier = Modifier.padding(16.dp))
            }
            LaunchedEffect(Unit) {
                engine.volume = 0f
                engine.play(MediaSource(url, StreamContainer.MpegTs))
                // Null means Playing never arrived in time; the probe still captures and reports,
                // so a timeout shows up as FAIL rather than an exception.
                val playing = withTimeoutOrNull(30.seconds) {
                    engine.state.first { it is PlaybackState.Playing }
                }
                delay(5_000)
                // Component geometry is read on the Main dispatcher; locationOnScreen gives the
                // absolute screen coordinates that Robot captures from.
                val bounds = withContext(Dispatchers.Main) {
                    window.contentPane.let { Rectangle(it.locationOnScreen, it.size) }
                }
                val first = withContext(Dispatchers.IO) { Robot().createScreenCapture(bounds) }
                delay(1_000)
                val second = withContext(Dispatchers.IO) { Robot().createScreenCapture(bounds) }
                val distinctColours = distinctColours(second)
                val changed = changedPixels(first, second)
                // A frozen but colourful frame still fails, because changed is 0.0.
                passed = playing != null && distinctColours > 20 && changed > 0.01
                val verdict = "${if (passed) "PASS" else "FAIL"}: state=${engine.state.value::class.simpleName}, " +
                    "${bounds.width}x${bounds.height}, $distinctColours distinct sampled colours, " +
                    "${"%.1f".format(changed * 100)}% of sampled pixels changed in 1 s"
                withContext(Dispatchers.IO) {
                    report.absoluteFile.also { it.parentFile?.mkdirs() }.writeText(verdict + "\n")
                    ImageIO.write(second, "png", File(report.absoluteFile.parentFile, "playback-probe.png"))
                }
                engine.release()
                exitApplication()
            }
        }
    }
    exitProcess(if (passed) 0 else 1)
}

/**
 * Samples every 7th row and 11th column; a 960 by 540 capture yields 78 × 88 = 6864 points.
 */
private fun samples(image: BufferedImage) = (0 until image.height step 7).asSequence().flatMap { y ->
    (0 until image.width step 11).asSequence().map { x -> x to y }
}

/**
 * The mask drops alpha and the low four bits of each channel, so 0xFF123456 becomes 0x00103050 and
 * slight noise does not add colours.
 */
private fun distinctColours(image: BufferedImage): Int =
    samples(image).map { (x, y) -> image.getRGB(x, y) and 0x00F0F0F0 }.toSet().size

private fun changedPixels(a: BufferedImage, b: BufferedImage): Double {
    // Differently sized captures count as fully changed.
    if (a.width != b.width || a.height != b.height) return 1.0
    val points = samples(a).toList()
    // coerceAtLeast(1) prevents division by zero on an empty image, which yields 0.0.
    return points.count { (x, y) -> a.getRGB(x, y) != b.getRGB(x, y) } / points.size.coerceAtLeast(1).toDouble()
}
