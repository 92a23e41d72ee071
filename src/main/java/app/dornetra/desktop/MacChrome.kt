/*
 * Integrates the Compose desktop window with macOS and keeps its geometry across launches in Java
 * user Preferences. savedWindowState reads the stored values to build the initial WindowState.
 * RememberWindowPlacement watches that same state and writes changes back. MacWindowChrome sets
 * title-bar client properties, the Dock icon and the Settings handler once per window. It also
 * rebuilds the menu bar on each composition, reading the AppState screen to enable or disable the
 * search items.
 */
package app.dornetra.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.dornetra.ui.app.AppState
import app.dornetra.ui.app.Screen
import app.dornetra.ui.player.PictureInPictureWindow
import kotlinx.coroutines.flow.debounce
import org.jetbrains.skia.Image
import java.awt.Desktop
import java.awt.Taskbar
import java.util.prefs.Preferences

/**
 * Computed once when the file's class initializes; a missing os.name property becomes an empty
 * string and so counts as not Mac.
 */
private val isMac = (System.getProperty("os.name") ?: "").startsWith("Mac")

/**
 * Null when the icon resource is absent; it wraps the same decoded bitmap that the Dock icon uses,
 * so decoding happens at most once.
 */
val macAppIcon: Painter? by lazy {
    macIconBitmap?.let(::BitmapPainter)
}

private val macIconBitmap: ImageBitmap? by lazy {
    // getResourceAsStream yields null for a missing resource, which skips decoding; use closes the
    // stream after Skia decodes the PNG bytes.
    Thread.currentThread().contextClassLoader.getResourceAsStream("icons/dornetra-macos-512.png")
        ?.use { Image.makeFromEncoded(it.readAllBytes()).toComposeImageBitmap() }
}

fun isMac(): Boolean = isMac

/** JVM system properties that integrate the app with the macOS menu bar and appearance. */
fun macSystemProperties() {
    System.setProperty("apple.laf.useScreenMenuBar", "true")
    System.setProperty("apple.awt.application.name", "Dornetra")
    System.setProperty("apple.awt.application.appearance", "system")
}

/**
 * macOS window chrome for the Compose window:
 * - full-content + transparent title bar with the title hidden;
 * - the Dock icon and the app menu's Settings handler;
 * - the screen menu bar, with "Close Window" (⌘W), a View menu holding
 *   search (⌘K), channel search (⌘F) and full-screen (⌃⌘F), and a Window
 *   menu with Minimize (⌘M) and Zoom.
 */
@Composable
fun FrameWindowScope.MacWindowChrome(
    state: AppState,
    windowState: WindowState,
    onClose: () -> Unit,
) {
    // Keyed on the window instance, so these one-time AWT settings run once per window rather than
    // on every recomposition.
    LaunchedEffect(window) {
        with(window.rootPane) {
            // Paint behind a transparent title bar and hide the title text.
            putClientProperty("apple.awt.fullWindowContent", true)
            putClientProperty("apple.awt.transparentTitleBar", true)
            putClientProperty("apple.awt.windowTitleVisible", false)
        }
        // Set the Dock icon at runtime.
        if (Taskbar.isTaskbarSupported()) {
            val taskbar = Taskbar.getTaskbar()
            // With no bundled icon the Dock keeps its default image.
            macIconBitmap?.let { icon ->
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    taskbar.setIconImage(icon.toAwtImage())
                }
            }
        }
        // App menu → Settings opens the settings screen.
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                // The handler captures state and checks the screen when the menu item is chosen,
                // not when the handler is installed.
                desktop.setPreferencesHandler {
                    // Ignored on screens without the home chrome.
                    if (state.screen.hasHome()) state.openSettings()
                }
            }
        }
    }

    // WindowState.placement is observable Compose state, so reading it here recomposes the menu
    // and flips the full-screen label when placement changes.
    val isFullscreen = windowState.placement == WindowPlacement.Fullscreen
    // The search items are disabled when the active screen has no home
    // (Starting/Welcome/AddPlaylist).
    MenuBar {
        Menu("File") {
            Item(
                "Close Window",
                shortcut = KeyShortcut(Key.W, meta = true),
                onClick = onClose,
            )
        }
        Menu("View") {
            Item(
                "Search",
                shortcut = KeyShortcut(Key.K, meta = true),
                enabled = state.screen.hasHome(),
                onClick = state::openSearch,
            )
            Item(
                "Search Channels",
                shortcut = KeyShortcut(Key.F, meta = true),
                enabled = state.screen.hasHome(),
                onClick = state::openChannelSearch,
            )
            Separator()
            // Leaving full screen always goes to Floating, even if the window was Maximized before
            // entering it.
            Item(
                if (isFullscreen) "Exit Full Screen" else "Enter Full Screen",
                shortcut = KeyShortcut(Key.F, ctrl = true, meta = true),
                onClick = {
                    windowState.placement =
                        if (isFullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen
                },
            )
        }
        Menu("Window") {
            Item(
                "Minimize",
                shortcut = KeyShortcut(Key.M, meta = true),
                onClick = { windowState.isMinimized = true },
            )
            // Zoom toggles between Maximized and Floating; from Fullscreen it goes to Maximized.
            Item(
                "Zoom",
                onClick = {
                    windowState.placement =
                        if (windowState.placement == WindowPlacement.Maximized) {
                            WindowPlacement.Floating
                        } else {
                            WindowPlacement.Maximized
                        }
                },
            )
        }
    }
}

/** Screens with the home chrome, where search and settings are available. */
fun Screen.hasHome(): Boolean =
    this !is Screen.Starting && this != Screen.Welcome && this != Screen.AddPlaylist

// Window geometry persistence.
private val windowPrefs =
    Preferences.userRoot().node("app/dornetra/desktop/window")

/** The window state restored from the saved geometry, or the defaults when none is saved. */
fun savedWindowState(): WindowState {
    // The defaults apply when nothing is stored: 1280 by 760 dp.
    val width = windowPrefs.getFloat("width", 1280f)
    val height = windowPrefs.getFloat("height", 760f)
    // NaN marks an unset coordinate; if either x or y is missing, the platform chooses the
    // position.
    val x = windowPrefs.getFloat("x", Float.NaN)
    val y = windowPrefs.getFloat("y", Float.NaN)
    // The size stays the last floating size even when restoring maximized, so un-maximizing
    // returns to the saved floating geometry.
    return WindowState(
        size = DpSize(width.dp, height.dp),
        position = if (x.isNaN() || y.isNaN()) WindowPosition.PlatformDefault
        else WindowPosition(x.dp, y.dp),
        placement = if (windowPrefs.getBoolean("maximized", false)) WindowPlacement.Maximized
        else WindowPlacement.Floating,
    )
}

/** Persists geometry changes, debounced (not on every resize pixel); the
 * fullscreen / PiP placements don't overwrite the floating geometry. */
@Composable
fun RememberWindowPlacement(state: WindowState) {
    LaunchedEffect(state) {
        // snapshotFlow emits whenever placement, position or size changes; debounce(500) drops the
        // intermediate values, so only a state held for 500 ms is written.
        snapshotFlow { Triple(state.placement, state.position, state.size) }
            .debounce(500)
            .collect { (placement, position, size) ->
                // Never persist geometry while picture-in-picture is active.
                if (PictureInPictureWindow.active) return@collect
                // The maximized flag is written for every placement outside picture-in-picture, so
                // Fullscreen stores false.
                windowPrefs.putBoolean("maximized", placement == WindowPlacement.Maximized)
                // Returning here keeps the last floating size and position intact while maximized
                // or full screen.
                if (placement != WindowPlacement.Floating) return@collect
                windowPrefs.putFloat("width", size.width.value)
                windowPrefs.putFloat("height", size.height.value)
                // An unspecified position, such as PlatformDefault, leaves any previously stored x
                // and y unchanged; all values are stored in dp.
                if (position.isSpecified) {
                    windowPrefs.putFloat("x", position.x.value)
                    windowPrefs.putFloat("y", position.y.value)
                }
            }
    }
}
