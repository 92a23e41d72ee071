/*
 * Draws the frames that an MpvPlayerEngine renders in software, inside the Compose window.
 */
package app.dornetra.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

import app.dornetra.player.mpv.MpvPlayerEngine

/** Video is drawn by Compose itself, so Compose needs no separate native windows for it. */
val nativeVideoWindow = false

@Composable
fun VideoSurface(engine: MpvPlayerEngine, modifier: Modifier = Modifier) {
    val frame by engine.frame.collectAsState()
    Canvas(modifier.background(Color.Black).onSizeChanged { if (it.width > 0 && it.height > 0) engine.size = it }) {
        frame?.let { drawImage(it, dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
    }
}
