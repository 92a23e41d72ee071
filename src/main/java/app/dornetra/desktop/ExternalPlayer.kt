/*
 * Hands a stream URL and title to a local player: open asks find for a launch recipe and starts it
 * as a process it does not keep or wait on, or, when find returns null, writes a temporary
 * playlist for the system handler. The cleanup executor is the only shared state and deletes those
 * playlists later.
 */
package app.dornetra.desktop

import java.awt.Desktop
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Plays a stream in a native desktop player. Detected players are launched directly;
 * when none is found, an M3U playlist is opened with the system's default handler.
 */
internal object ExternalPlayer {

    /**
     * Daemon thread, so pending deletions never hold the JVM open at exit; deleteOnExit covers any
     * file still waiting then.
     */
    private val cleanup = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "external-player-cleanup").apply { isDaemon = true }
    }

    fun open(url: String, title: String) {
        find()?.let { player ->
            // Output is discarded so the player's diagnostics cannot fill an unread pipe.
            ProcessBuilder(player.command(url, title))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            return
        }

        openPlaylistFile(url, title)
    }

    private fun find(): Player? {
        // On macOS only /Applications is checked, VLC before IINA; the title is dropped because
        // open -a receives just the URL.
        if (isMac()) {
            return listOf("VLC", "IINA").firstOrNull { File("/Applications/$it.app").exists() }
                ?.let { app -> Player { url, _ -> listOf("open", "-a", app, url) } }
        }

        // Unset variables are dropped, so where none exist the list is empty and every search
        // below returns null.
        val roots = listOfNotNull(
            System.getenv("ProgramFiles"),
            System.getenv("ProgramFiles(x86)"),
            System.getenv("LOCALAPPDATA")?.let { "$it\\Programs" },
        )
        // Preference order is VLC, MPC-HC/BE, PotPlayer, then mpv; only VLC and mpv receive the
        // title.
        findFirst(roots, "VideoLAN\\VLC\\vlc.exe")?.let { vlc ->
            return Player { url, title -> listOf(vlc.path, "--meta-title=$title", url) }
        }
        findFirst(
            roots,
            "MPC-HC\\mpc-hc64.exe",
            "MPC-HC\\mpc-hc.exe",
            "MPC-BE x64\\mpc-be64.exe",
        )?.let { player ->
            return Player { url, _ -> listOf(player.path, url) }
        }
        findFirst(
            roots,
            "DAUM\\PotPlayer\\PotPlayerMini64.exe",
            "DAUM\\PotPlayer\\PotPlayerMini.exe",
        )?.let { player ->
            return Player { url, _ -> listOf(player.path, url) }
        }
        findFirst(roots, "mpv\\mpv.exe")?.let { mpv ->
            return Player { url, title -> listOf(mpv.path, "--force-media-title=$title", url) }
        }
        return null
    }

    private fun openPlaylistFile(url: String, title: String) {
        if (!Desktop.isDesktopSupported()) return
        val file = File.createTempFile("dornetra-", ".m3u")
        file.deleteOnExit()
        // Newlines are replaced because a line break would end the EXTINF line and the rest of the
        // title would be read as another entry.
        file.writeText("#EXTM3U\n#EXTINF:-1,${title.replace('\n', ' ')}\n$url\n")
        Desktop.getDesktop().open(file)
        // Deletion waits because Desktop.open can return before the handler has read the file.
        cleanup.schedule(Runnable { file.delete() }, 2, TimeUnit.MINUTES)
    }

    private fun findFirst(roots: List<String>, vararg paths: String): File? {
        // Root order outranks path order: roots [A, B] and paths [p, q] give A/p, A/q, B/p, B/q,
        // and the first regular file wins.
        return roots.flatMap { root -> paths.map { path -> File(root, path) } }
            .firstOrNull(File::isFile)
    }

    private class Player(
        val command: (url: String, title: String) -> List<String>,
    )
}
