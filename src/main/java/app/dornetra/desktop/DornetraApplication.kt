/*
 * Builds the desktop application inside one composition: a single AppState wired to desktop
 * stores, mpv player engines, capture, reminders and the updater, then a window and, when needed,
 * a tray icon. The shared mutable pieces are windowOpen and appWindow. Closing the window only
 * hides it while captures or reminders are pending. Tray actions, reminder notifications and
 * update notices set windowOpen back to true, and notification clicks do their window work on the
 * AWT event thread. The reminder and update hooks are installed in LaunchedEffects after the
 * AppState is built, so they depend on it existing first.
 */
package app.dornetra.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import app.dornetra.desktop.discord.DiscordPresence
import app.dornetra.desktop.passkeys.WindowsPasskeys
import app.dornetra.desktop.updates.UpdateNotifier
import app.dornetra.player.mpv.MpvPlayerEngine
import app.dornetra.shared.guide.GuideReminders
import app.dornetra.shared.net.createHttpClient
import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.desktopChannelChoices
import app.dornetra.shared.storage.desktopDataDir
import app.dornetra.shared.storage.desktopEntitlementStore
import app.dornetra.shared.storage.desktopPlaylistStore
import app.dornetra.shared.storage.desktopSessionStore
import app.dornetra.shared.storage.desktopSettingsStore
import app.dornetra.shared.storage.desktopWatchProgress
import app.dornetra.ui.app.AppState
import app.dornetra.ui.app.Platform
import app.dornetra.ui.app.Screen.Multiview
import app.dornetra.ui.app.Screen.Player
import app.dornetra.ui.app.DornetraApp
import app.dornetra.ui.i18n.AppText
import app.dornetra.ui.resources.Res
import app.dornetra.ui.resources.account_dornetra_is_ready
import app.dornetra.ui.resources.sys_open_dornetra
import app.dornetra.ui.resources.sys_open_to_update
import app.dornetra.ui.resources.sys_quit
import app.dornetra.ui.resources.sys_recording_many
import app.dornetra.ui.resources.sys_recording_one
import app.dornetra.ui.resources.sys_reminder_for
import app.dornetra.ui.resources.sys_reminder_starting_now
import app.dornetra.ui.resources.sys_reminder_starts_in
import app.dornetra.ui.resources.sys_stop_and_quit
import app.dornetra.ui.resources.sys_waiting
import app.dornetra.ui.resources.watch_recordings
import java.awt.EventQueue
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The remember blocks keep the AppState, the window reference and the window state across
 * recompositions, so the setup below runs once per composition.
 */
internal val dornetraApplication: @Composable ApplicationScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    // The AWT window, for the passkey prompt and the focus checks behind the
    // system notifications.
    val appWindow = remember { AtomicReference<java.awt.Window?>() }
    // Whether the window is shown. Closing it only hides it while captures or
    // reminders are pending, and a tray click reopens it.
    var windowOpen by remember { mutableStateOf(true) }
    val appState = remember {
        // This one HTTP client is shared by the API, the Platform and the recorder.
        val http = createHttpClient()
        val session = desktopSessionStore()
        // The updater exits through this application.
        updater?.exit = { exitApplication() }
        // The API is built on the same client and session store, and the recorder below reuses it.
        val api = api(http, session)
        val playlists = desktopPlaylistStore()
        val entitlement = desktopEntitlementStore()
        val settings = desktopSettingsStore()
        val choices = desktopChannelChoices()
        val progress = desktopWatchProgress()
        // Each call to an engine factory creates a new MpvPlayerEngine: a normal one for the first
        // factory and a muted one for the second. The country is the default locale's region only
        // when it is exactly two letters, and null otherwise.
        AppState(
            Platform(
                false,
                http,
                api,
                playlists,
                session,
                settings,
                choices,
                { MpvPlayerEngine() },
                { MpvPlayerEngine(muted = true) },
                ::openInBrowser,
                devPlaylist(),
                passkeys = WindowsPasskeys.createOrNull({ appWindow.get() }),
                deviceName = computerName(),
                appVersion = APP_VERSION,
                entitlementStore = entitlement,
                canCapture = true,
                crashes = crashes,
                country = Locale.getDefault().country.takeIf { it.length == 2 },
                presence = DiscordPresence.fromSystemProperty(),
                watchProgress = progress,
                prefersReducedMotion = WindowsMotion::reduced,
                updater = updater,
                // Failures to start the external player are ignored.
                launchExternal = { url, title ->
                    runCatching { ExternalPlayer.open(url, title) }
                },
                recorder = desktopRecorder(http, api, playlists, entitlement),
                reminders = GuideReminders(
                    AtomicFileBlobStore(
                        desktopDataDir().apply { mkdirs() }.resolve("reminders.json"),
                    ),
                ),
                // Handed to the toast installed once the window state is known.
                onReminder = { r -> reminderToast?.invoke(r) },
            ),
            scope = scope,
        )
    }
    // Reminders get a system notification unless the window is in front;
    // clicking it brings the window back and opens the reminder.
    LaunchedEffect(Unit) {
        // This is assigned only once this effect runs. Until then, onReminder's safe call does
        // nothing. The window counts as in front only when it is open and also focused or active.
        reminderToast = { r ->
            val frontmost = windowOpen && appWindow.get()?.let { it.isFocused || it.isActive } == true
            if (!frontmost) {
                // inWholeMinutes truncates. A start 10 minutes ahead gives 10 and the "starts in"
                // text. A start 30 seconds ahead, or already past, gives 0 or less and the
                // "starting now" text.
                val mins = r.start.minus(Clock.System.now()).inWholeMinutes
                // The trailing lambda is the click action for the notification.
                UpdateNotifier.show(
                    title = r.title,
                    text =
                        if (mins <= 0) {
                            AppText.get(Res.string.sys_reminder_starting_now, r.channelName)
                        } else {
                            AppText.get(Res.string.sys_reminder_starts_in, mins, r.channelName)
                        },
                ) {
                    // Window work belongs on the EDT.
                    EventQueue.invokeLater {
                        // windowOpen is Compose state, so setting it shows the Window again
                        // through its visible flag. The tray goes away unless a capture is
                        // running.
                        windowOpen = true
                        appWindow.get()?.let {
                            it.toFront()
                            it.requestFocus()
                        }
                        // The reminder is opened only after the window has been restored and
                        // focused.
                        appState.reminders.open(r.id)
                    }
                }
            }
        }
    }
    val windowState = remember { savedWindowState() }
    RememberWindowPlacement(windowState)
    // Active captures keep the tray up and change the quit item's wording.
    val recording by DesktopRecorderHost.active.collectAsState()
    // Clear the notifications and let the updater install a staged update
    // before exiting.
    val quit = {
        UpdateNotifier.removeAll()
        updater?.installOnClose()
        exitApplication()
    }
    // Pending reminders also keep the process alive.
    val reminders by appState.reminders.all.collectAsState()
    // The next reminder that hasn't fired yet.
    val waitingReminder = reminders.firstOrNull { !it.fired }
    // Closing hides the window while captures or reminders are pending, and
    // quits otherwise.
    val closeWindow = {
        if (DesktopRecorderHost.keepRunning() || waitingReminder != null) {
            // Hiding keeps the composition and the process alive, and the false flag brings up the
            // tray.
            windowOpen = false
        } else {
            // There is nothing pending, so the app quits through the shared path: clear
            // notifications, let the updater install, exit.
            quit()
        }
    }
    LaunchedEffect(Unit) {
        // Update notices only show when the window isn't focused.
        updater?.inForeground = { windowOpen && appWindow.get()?.isFocused == true }
        // Blank release notes are replaced with the generic "open to update" message.
        updater?.notify = { version, notes ->
            UpdateNotifier.show(
                title =
                    AppText.get(
                        Res.string.account_dornetra_is_ready,
                        version,
                    ),
                text =
                    notes.ifBlank {
                        AppText.get(Res.string.sys_open_to_update)
                    },
            ) {
                // Like a reminder click, this restores and focuses the window, but it opens no
                // particular screen.
                EventQueue.invokeLater {
                    windowOpen = true
                    appWindow.get()?.let {
                        it.toFront()
                        it.requestFocus()
                    }
                }
            }
        }
    }
    if (!windowOpen || recording.isNotEmpty()) {
        // The tray is shown when the window is hidden or any capture is running. The tooltip cases
        // are checked in order: captures first, then the recorder's keep-running state, then a
        // waiting reminder.
        Tray(
            icon = TrayMark,
            tooltip =
                when {
                    // With exactly one capture, the tooltip names it by title.
                    recording.size == 1 ->
                        "Dornetra · " + stringResource(
                            Res.string.sys_recording_one,
                            recording[0].title,
                        )
                    // With several captures, the count picks the plural form and fills it in. For
                    // example, 3 captures uses the count 3.
                    recording.isNotEmpty() ->
                        "Dornetra · " + pluralStringResource(
                            Res.plurals.sys_recording_many,
                            recording.size,
                            recording.size,
                        )
                    // This case is reached when the recorder wants to keep running but no capture
                    // is active.
                    DesktopRecorderHost.keepRunning() ->
                        "Dornetra · " + stringResource(Res.string.sys_waiting)
                    // This names the first reminder that has not fired yet.
                    waitingReminder != null ->
                        "Dornetra · " + stringResource(
                            Res.string.sys_reminder_for,
                            waitingReminder.title,
                        )
                    else -> "Dornetra"
                },
            onAction = { windowOpen = true },
            menu = {
                Item(
                    text = stringResource(Res.string.sys_open_dornetra),
                    onClick = { windowOpen = true },
                )
                Item(
                    text = stringResource(Res.string.watch_recordings),
                    onClick = {
                        windowOpen = true
                        appState.openRecordings()
                    },
                )
                Separator()
                // Quitting stops every running capture first.
                Item(
                    text =
                        if (recording.isEmpty()) {
                            // Plain quit applies when nothing is being captured.
                            stringResource(Res.string.sys_quit)
                        } else {
                            // When captures are running, the click stops each listed capture by id
                            // before quitting.
                            stringResource(Res.string.sys_stop_and_quit)
                        },
                    onClick = {
                        recording.forEach { appState.stopRecording(it.id) }
                        quit()
                    },
                )
            },
        )
    }
    Window(
        onCloseRequest = closeWindow,
        state = windowState,
        visible = windowOpen,
        title = "Dornetra",
        icon = if (isMac()) macAppIcon else null,
        // Ctrl+K (Cmd+K on macOS) opens search, except in the player views.
        onPreviewKeyEvent = { event ->
            val open =
                event.type == KeyEventType.KeyDown &&
                    event.key == Key.K &&
                    if (isMac()) event.isMetaPressed else event.isCtrlPressed
            if (open && appState.screen.hasHome() && appState.screen !is Player && appState.screen !is Multiview) {
                // Returning true consumes the key event, so the shortcut does not also reach the
                // focused content. Search opens only when hasHome accepts the current screen and
                // that screen is not a player view.
                appState.openSearch()
                true
            } else {
                // Returning false lets every other key event continue to the window content.
                false
            }
        },
    ) {
        // This is set on each composition of the window content, so passkeys, the focus checks and
        // notification clicks see the current AWT window.
        appWindow.set(window)
        // Keyed on the window, so the icon is applied once per window instance.
        LaunchedEffect(window) {
            applyWindowsIcon(window)
        }
        // On macOS, custom window chrome is drawn, and the app content is offset by 28 dp to leave
        // room for it; elsewhere there is no offset.
        if (isMac()) {
            MacWindowChrome(appState, windowState, closeWindow)
        }
        DornetraApp(appState, if (isMac()) 28.dp else 0.dp)
        // Time to the first frame this window draws.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            onReady()
        }
        val focused = LocalWindowInfo.current.isWindowFocused
        // This re-runs whenever focus changes, but it notifies the updater only when the window
        // gains focus.
        LaunchedEffect(focused) {
            if (focused) {
                updater?.onFocused()
            }
        }
        // Startup timing probe: writes the time to the first frame, then exits.
        val probe = System.getenv("DORNETRA_STARTUP_PROBE")
        // When the environment variable is unset, no probe runs and the app behaves normally.
        if (probe != null) {
            LaunchedEffect(Unit) {
                // This suspends until the next frame is produced, so the time is measured after
                // the first frame is drawn.
                withFrameNanos { }
                // startedAt is subtracted from a System.nanoTime reading, and dividing by
                // 1_000_000 gives whole milliseconds. For example, 1_250_000_000 ns becomes 1250
                // ms.
                File(probe).writeText("first frame ${(System.nanoTime() - startedAt) / 1_000_000} ms after main()")
                exitApplication()
            }
        }
    }
}
