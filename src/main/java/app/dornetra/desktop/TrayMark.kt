/*
 * Paints a tray icon at any size: onDraw maps a 32-unit design grid onto the canvas and draws two
 * round-capped strokes of equal width, the grey one first and then the white one.
 */
package app.dornetra.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * The Dornetra mark for the menu bar as a vector [Painter]: two round-capped strokes laid out on a
 * 32 unit grid and scaled to the canvas.
 */
internal object TrayMark : Painter() {
    override val intrinsicSize = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        // Using minDimension keeps the grid square inside a non-square canvas; on a 16x16 canvas u
        // is 0.5, so the stroke is 2.6 px wide.
        val u = size.minDimension / 32f
        val stroke = 5.2f * u
        val grey = Color(0xFFB8B8B8)
        drawLine(
            color = grey,
            start = Offset(9f * u, 24f * u),
            end = Offset(15.5f * u, 12.5f * u),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = Color.White,
            start = Offset(15f * u, 27f * u),
            end = Offset(24f * u, 11f * u),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
