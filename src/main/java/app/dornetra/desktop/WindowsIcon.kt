/*
 * Turns the bundled .ico resource into window icons. The lazy value reads the resource once and
 * icoFrames walks its directory entries, decoding each frame with ImageIO. applyWindowsIcon then
 * sets the result on a window, except on macOS or when no frame decoded.
 */
package app.dornetra.desktop

import java.awt.Image
import java.awt.Window
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

/**
 * Sets the window's icon from the bundled `.ico` resource. Does nothing on macOS or when no frame
 * could be decoded.
 */
internal fun applyWindowsIcon(window: Window) {
    if (isMac()) return
    val frames = windowsIconImages
    if (frames.isNotEmpty()) window.iconImages = frames
}

/** Decodes every frame of a Windows `.ico` that ImageIO can read; the others are skipped. */
internal fun icoFrames(bytes: ByteArray): List<Image> {
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The image count is an unsigned 16-bit field at byte 4; masking keeps values above 32767 from
    // turning negative.
    val count = buf.getShort(4).toInt() and 0xFFFF
    return (0 until count).mapNotNull { i ->
        val entry = 6 + i * 16 // ICONDIR(6) then ICONDIRENTRY(16) × count
        val size = buf.getInt(entry + 8)
        val offset = buf.getInt(entry + 12)
        if (size <= 0 || offset < 0 || offset + size > bytes.size) return@mapNotNull null
        // ImageIO.read yields null for a frame it cannot read, and mapNotNull drops that frame.
        ImageIO.read(ByteArrayInputStream(bytes, offset, size))
    }
}

/** Lazily decoded once per process; a malformed icon yields an empty list. */
private val windowsIconImages: List<Image> by lazy {
    val loader = Thread.currentThread().contextClassLoader
    loader.getResourceAsStream("icons/dornetra.ico")?.use { it.readAllBytes() }
        ?.let { bytes -> runCatching { icoFrames(bytes) }.getOrDefault(emptyList()) } ?: emptyList()
}
