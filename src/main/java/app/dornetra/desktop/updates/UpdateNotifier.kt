/*
 * Shows update notices as system-tray icons with a balloon, and removes them after a minute or on
 * demand. show builds the icon on the event dispatch thread, adds it to the tray and records it in
 * shown. A per-notice timer and removeAll both take icons out of shown, and whichever removes an
 * icon from that list is the one that removes it from the tray. Where no tray is supported, both
 * calls do nothing.
 */
package app.dornetra.desktop.updates

import java.awt.BasicStroke
import java.awt.Color
import java.awt.EventQueue
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * Announces updates through a tray balloon. Clicking the icon calls onOpen.
 *
 * Each icon is removed again after a minute.
 */
internal object UpdateNotifier {

    /**
     * Synchronized because show's callbacks and removeAll may run on different threads.
     */
    private val shown = Collections.synchronizedList(mutableListOf<TrayIcon>())

    /**
     * Removes every notice that is still shown.
     */
    fun removeAll() {
        if (!SystemTray.isSupported()) return
        // Copy and clear happen under one lock, so a later timer finds these icons gone and does
        // not remove them again.
        val icons = synchronized(shown) { shown.toList().also { shown.clear() } }
        if (icons.isEmpty()) return
        val cleanup = {
            icons.forEach { runCatching { SystemTray.getSystemTray().remove(it) } }
        }
        // invokeAndWait throws when called on the dispatch thread, hence the check. Elsewhere,
        // failures and interruption are swallowed.
        if (EventQueue.isDispatchThread()) cleanup() else runCatching { EventQueue.invokeAndWait(cleanup) }
    }

    fun show(title: String, text: String, onOpen: () -> Unit) {
        if (!SystemTray.isSupported()) return
        // Tray and icon work is done on the dispatch thread.
        EventQueue.invokeLater {
            try {
                val tray = SystemTray.getSystemTray()
                val icon = TrayIcon(mark(), "Dornetra").apply {
                    isImageAutoSize = true
                    addActionListener { onOpen() }
                }
                tray.add(icon)
                // Recorded only after a successful tray.add, so removeAll never handles an icon
                // that was not added.
                shown += icon
                // NONE: no info or warning icon in the balloon.
                icon.displayMessage(title, text, TrayIcon.MessageType.NONE)
                // A daemon timer does not keep the JVM alive. Each notice gets its own timer.
                Timer(true).schedule(object : TimerTask() {
                    override fun run() = EventQueue.invokeLater {
                        // remove returns false if removeAll already took the icon, so the tray
                        // removal happens once.
                        if (shown.remove(icon)) tray.remove(icon)
                    }
                }, 60_000L)
            } catch (_: Exception) {
                // Without a tray notice the update is simply not announced.
            }
        }
    }

    /**
     * Draws the tray icon: a grey and a white stroke.
     */
    private fun mark(): BufferedImage {
        // A 32-pixel image is drawn, and isImageAutoSize scales it to the tray's size.
        val size = 32
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.stroke = BasicStroke(5.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.color = Color(0xB8, 0xB8, 0xB8)
        g.drawLine(9, 24, 15, 12)
        g.color = Color.WHITE
        g.drawLine(15, 27, 24, 11)
        g.dispose()
        return image
    }
}
