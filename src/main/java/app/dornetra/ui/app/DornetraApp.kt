/*
 * The app's screens in plain Material 3: Starting, Welcome, AddPlaylist, Home, Player, Multiview,
 * Search, Settings and Recordings, each with only what its job needs.
 */
package app.dornetra.ui.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.StreamContainer
import app.dornetra.shared.presence.Watching
import app.dornetra.shared.recorder.RecordingStatus
import app.dornetra.ui.components.ChannelLogo
import app.dornetra.ui.video.VideoSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable: a dark Material 3 theme whose surface is pushed down by topInset and split into
 * the current screen and, below it, an optional message bar. Each branch of the when below picks
 * the composable for one Screen case, so moving between screens only means changing
 * appState.screen.
 */
@Composable
fun DornetraApp(appState: AppState, topInset: androidx.compose.ui.unit.Dp) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize().padding(top = topInset)) {
            Column {
                // weight(1f) gives the screen all the height the message bar leaves free, so a
                // full-size screen can't push the bar off the bottom.
                Box(Modifier.weight(1f)) {
                    // Binding the value to screen lets the smart cast reach the data carried by
                    // the Player and Multiview cases.
                    when (val screen = appState.screen) {
                        is Screen.Starting -> Centered { CircularProgressIndicator(); Text("Starting…") }
                        // Welcome has no back button; its one way onward is the add-playlist
                        // screen.
                        Screen.Welcome -> Centered {
                            Text("Welcome to Dornetra", style = MaterialTheme.typography.headlineMedium)
                            Text("Add a playlist to watch your channels.")
                            Button(appState::addPlaylistScreen) { Text("Add a playlist") }
                        }
                        Screen.AddPlaylist -> AddPlaylist(appState)
                        Screen.Home -> Home(appState)
                        is Screen.Player -> Player(appState, screen.channel)
                        is Screen.Multiview -> Multiview(appState, screen.channels)
                        // Search and ChannelSearch share one composable and differ only in the
                        // title passed to it.
                        Screen.Search -> Search(appState, "Search")
                        Screen.ChannelSearch -> Search(appState, "Search channels")
                        Screen.Settings -> Settings(appState)
                        Screen.Recordings -> Recordings(appState)
                    }
                }
                // The bar is shown only while message is non-null; clearing message removes it.
                appState.message?.let { text ->
                    LaunchedEffect(text) { delay(6_000); appState.message = null }
                    Surface(color = MaterialTheme.colorScheme.inverseSurface, modifier = Modifier.fillMaxWidth()) {
                        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
                    }
                }
            }
        }
    }
}

/**
 * Fills the available space and stacks its content in the middle, 16 dp apart, centred both ways.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize(), Arrangement.spacedBy(16.dp, Alignment.CenterVertically), Alignment.CenterHorizontally,
) { content() }

/** A title, a back button to Home and the screen's content. */
@Composable
private fun Page(appState: AppState, title: String, back: Boolean = true, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(12.dp)) {
        // The back button appears only when back is true, and it always leads to Home through
        // goHome.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (back) TextButton(appState::goHome) { Text("‹ Home") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }

/**
 * The back button is offered only when at least one playlist exists.
 */
@Composable
private fun AddPlaylist(appState: AppState) = Page(appState, "Add a playlist", back = appState.playlists().isNotEmpty()) {
    // The four fields and the error are remembered, so they survive recomposition but start empty
    // each time this screen enters composition.
    var m3u by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(m3u, { m3u = it }, label = { Text("M3U URL") }, modifier = Modifier.width(480.dp))
    Text("or an Xtream login")
    OutlinedTextField(host, { host = it }, label = { Text("Server") }, modifier = Modifier.width(480.dp))
    OutlinedTextField(user, { user = it }, label = { Text("User name") }, modifier = Modifier.width(480.dp))
    OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(480.dp))
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // All four fields go to addPlaylist, which decides which of them to use; its return value
    // becomes the error text, and null hides it.
    Button({ error = appState.addPlaylist(m3u, host, user, pass) }) { Text("Add") }
}

/**
 * clickable comes before padding in the chain, so the whole padded row, not just its content,
 * starts playback.
 */
@Composable
private fun ChannelRow(appState: AppState, channel: Channel) =
    Row(Modifier.fillMaxWidth().clickable { appState.play(channel) }.padding(8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        ChannelLogo(appState.platform.http, channel.logo, channel.name)
        Text(channel.name)
    }

@Composable
private fun Home(appState: AppState) = Page(appState, "Channels", back = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(appState::openSearch) { Text("Search") }
        // Multiview needs at least two channels and is handed the full channel list.
        OutlinedButton({ appState.openMultiview(appState.channels) }, enabled = appState.channels.size > 1) { Text("Multiview") }
        OutlinedButton(appState::openRecordings) { Text("Recordings") }
        OutlinedButton(appState::addPlaylistScreen) { Text("Add playlist") }
        OutlinedButton(appState::openSettings) { Text("Settings") }
    }
    LazyColumn { items(appState.channels) { ChannelRow(appState, it) } }
}

@Composable
private fun Player(appState: AppState, channel: Channel) {
    val platform = appState.platform
    // remember(channel) makes a new engine for each channel; the DisposableEffect below releases
    // the old one.
    val engine = remember(channel) { platform.engine() }
    val state by engine.state.collectAsState()
    // Looked up once per channel; an empty name when no playlist has the channel's playlistId.
    val playlist = remember(channel) { appState.playlists().firstOrNull { it.id == channel.playlistId }?.name.orEmpty() }
    // Keyed on channel: playback starts here, and onDispose runs when the screen leaves or the
    // channel changes. It stores whole seconds watched, then clears presence, then releases the
    // engine. Example: a start at 1_000_000 ms and a leave at 1_095_500 ms give (95_500) / 1000 =
    // 95 seconds, since integer division drops the remainder.
    DisposableEffect(channel) {
        val since = System.currentTimeMillis()
        // Every stream is opened as an MPEG-TS container.
        engine.play(MediaSource(channel.url, StreamContainer.MpegTs))
        onDispose {
            platform.watchProgress.add(channel.id, (System.currentTimeMillis() - since) / 1000)
            platform.presence?.clear()
            engine.release()
        }
    }
    // Keyed on the Boolean, so this restarts only when the Playing flag flips, not on every state
    // change. Presence is shown each time playback becomes Playing, with the current time in
    // seconds; leaving Playing does not clear it, only onDispose does.
    LaunchedEffect(state is PlaybackState.Playing) {
        if (state is PlaybackState.Playing) platform.presence?.show(Watching(channel.name, playlist, System.currentTimeMillis() / 1000))
    }
    Page(appState, channel.name) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A failure shows its message; every other state is shown through toString.
            Text(when (val s = state) { is PlaybackState.Failed -> "Couldn't play: ${s.message}"; else -> s.toString() })
            // The weighted spacer takes the free width and pushes the buttons to the right edge.
            Spacer(Modifier.weight(1f))
            OutlinedButton({ platform.launchExternal(channel.url, channel.name) }) { Text("Open in external player") }
            // Record is offered only where platform.canCapture is true.
            if (platform.canCapture) OutlinedButton({ appState.record(channel) }) { Text("Record") }
            OutlinedButton({ appState.remind(channel, 1) }) { Text("Remind me in 1 min") }
        }
        VideoSurface(engine, Modifier.fillMaxSize())
    }
}

/**
 * chunked(2) lays channels out two per row: 5 channels give rows of 2, 2 and 1. Each row has
 * weight 1f, so rows share the height equally, and the lone tile in a last odd row takes the full
 * width.
 */
@Composable
private fun Multiview(appState: AppState, channels: List<Channel>) = Page(appState, "Multiview") {
    channels.chunked(2).forEach { row ->
        Row(Modifier.weight(1f), Arrangement.spacedBy(8.dp)) {
            row.forEach { channel ->
                val engine = remember(channel) { appState.platform.mutedEngine() }
                // Each engine is released when its tile leaves composition.
                DisposableEffect(channel) {
                    engine.play(MediaSource(channel.url, StreamContainer.MpegTs))
                    onDispose { engine.release() }
                }
                Column(Modifier.weight(1f)) {
                    Text(channel.name)
                    VideoSurface(engine, Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * The query is trimmed and matched case-insensitively anywhere in the name. A blank query matches
 * every channel because contains("") is true. The filter runs again on each recomposition.
 */
@Composable
private fun Search(appState: AppState, title: String) = Page(appState, title) {
    var query by remember { mutableStateOf("") }
    OutlinedTextField(query, { query = it }, label = { Text("Channel name") }, singleLine = true, modifier = Modifier.width(480.dp))
    LazyColumn { items(appState.channels.filter { it.name.contains(query.trim(), ignoreCase = true) }) { ChannelRow(appState, it) } }
}

@Composable
private fun Settings(appState: AppState) = Page(appState, "Settings") {
    val platform = appState.platform
    val scope = rememberCoroutineScope()
    val updater = platform.updater
    Text("Dornetra ${platform.appVersion} on ${platform.deviceName}", style = MaterialTheme.typography.titleMedium)
    // With no updater there is only a fixed line, with no buttons.
    if (updater == null) {
        Text("Updates: this copy doesn't update itself.")
    } else {
        // Size is shown in whole MB by integer division: 250_000_000 bytes give 250 MB and 999_999
        // bytes give 0 MB. A download fraction of 0.425 shows as 42%, because toInt truncates.
        Text("Updates: " + when (val s = updater.status) {
            UpdateStatus.Idle -> "Not checked yet."
            UpdateStatus.Checking -> "Checking…"
            UpdateStatus.UpToDate -> "Dornetra is up to date."
            is UpdateStatus.Failed -> s.message ?: "The update failed."
            is UpdateStatus.Available -> "Dornetra ${s.version} is available (${s.size / 1_000_000} MB). ${s.notes}"
            is UpdateStatus.Downloading -> "Downloading ${s.version}: ${(s.fraction * 100).toInt()}%"
            is UpdateStatus.Installing -> "Installing ${s.version}…"
        })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // userAsked = true, so the result is shown even when already up to date.
            OutlinedButton({ updater.check(userAsked = true) }) { Text("Check for updates") }
            (updater.status as? UpdateStatus.Available)?.let { offer ->
                Button(updater::install) { Text("Install") }
                if (!offer.required) OutlinedButton(updater::later) { Text("Later") }
            }
        }
    }
    // Null claims show as the Free plan.
    val claims = platform.entitlementStore.claims()
    // The account is read once, when Settings enters composition. It is then re-read after each
    // attempt and set to null on sign-out.
    var account by remember { mutableStateOf(platform.session.account()) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Runs a sign-in step in the composition's scope. Any exception is reported through say, with
    // a fallback text when it has no message. The account is re-read whether the step succeeded or
    // not. Steps still running are cancelled when Settings leaves composition.
    val attempt = { action: suspend () -> Unit ->
        scope.launch { runCatching { action() }.onFailure { appState.say(it.message ?: "Sign-in failed.") }; account = platform.session.account() }
    }
    Text("Account: " + (account?.let { "$it, ${claims?.plan ?: "Free"} plan" } ?: "not signed in"), style = MaterialTheme.typography.titleMedium)
    if (account == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true)
            // The confirmation is said only if requestCode returns without throwing.
            OutlinedButton({ attempt { appState.signIn.requestCode(email.trim()); appState.say("A code was sent to ${email.trim()}.") } }) { Text("Send code") }
            OutlinedTextField(code, { code = it }, label = { Text("Code") }, singleLine = true)
            // The same trimmed email is sent together with the trimmed code.
            Button({ attempt { appState.signIn.withCode(email.trim(), code.trim()) } }) { Text("Sign in") }
        }
        OutlinedButton({ attempt { appState.signIn.withPasskey() } }) { Text("Sign in with a passkey") }
    } else {
        // After signOut the account is set to null locally, without reading it again.
        OutlinedButton({ appState.signIn.signOut(); account = null }) { Text("Sign out") }
    }
    Text("Playlists", style = MaterialTheme.typography.titleMedium)
    appState.playlists().forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, Modifier.width(320.dp))
            // Deletion goes by playlist id, not by name.
            TextButton({ appState.deletePlaylist(p.id) }) { Text("Delete") }
        }
    }
}

@Composable
private fun Recordings(appState: AppState) = Page(appState, "Recordings") {
    // entries is collected as state, so the list redraws whenever the recorder publishes new
    // entries.
    val entries by appState.platform.recorder.entries.collectAsState()
    // The hint is shown above the list, which is then empty.
    if (entries.isEmpty()) Text("Nothing recorded yet. Start a recording from a channel's player.")
    LazyColumn {
        items(entries) { entry ->
            Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                Text(entry.title, Modifier.width(320.dp))
                Text(entry.status.name)
                // Stop is offered only while a recording is in progress or still scheduled.
                if (entry.status == RecordingStatus.Recording || entry.status == RecordingStatus.Scheduled) {
                    TextButton({ appState.stopRecording(entry.id) }) { Text("Stop") }
                }
            }
        }
    }
}
