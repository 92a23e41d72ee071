/*
 * Publishes the current watching state to Discord Rich Presence over a local IPC connection,
 * running all work on one daemon worker thread so the mutable fields need no locking. show and
 * clear record the wanted state and call push, which connects lazily with a handshake, sends one
 * activity frame with a fresh nonce and reads one reply. On a failure it drops the connection and,
 * while something is still wanted, schedules another push after 30 seconds. The connection opener
 * is injectable; by default it tries the platform's candidate endpoints in order.
 */
package app.dornetra.desktop.discord

import app.dornetra.shared.presence.Presence
import app.dornetra.shared.presence.Watching
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * [Presence] on Discord through the local IPC pipe.
 *
 * [show] and [clear] only stash the latest state and queue a push on the worker thread.
 */
class DiscordPresence(
    private val clientId: String,
    private val open: () -> DiscordPipe? = ::openDiscord,
) : Presence {
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "discord-presence").apply { isDaemon = true }
    }
    private val pid = ProcessHandle.current().pid()

    /**
     * These fields are read and written only from tasks on the worker thread.
     */
    private var pipe: DiscordPipe? = null
    private var wanted: Watching? = null
    /**
     * True once Discord has accepted a non-null activity; a clear with nothing shown then sends no
     * frame.
     */
    private var shown = false
    private var retry: ScheduledFuture<*>? = null
    private var nonce = 0L

    override fun show(watching: Watching) {
        worker.execute {
            wanted = watching
            push()
        }
    }

    override fun clear() {
        worker.execute {
            wanted = null
            push()
        }
    }

    // IPC opcodes: 0 is the handshake, 1 a frame, 2 a close.
    private fun push() {
        // Each push replaces any pending retry, so at most one retry is scheduled at a time.
        retry?.cancel(false)
        retry = null
        val watching = wanted
        // With nothing wanted and nothing displayed, push returns without opening a connection.
        if (watching == null && !shown) return

        val active = pipe ?: connect()
        if (active == null) {
            // Discord not reachable: try again in 30 seconds.
            if (watching != null) retry = worker.schedule(::push, 30, TimeUnit.SECONDS)
            return
        }
        try {
            active.write(
                DiscordIpc.encode(1, DiscordIpc.setActivity(pid, watching, (++nonce).toString())),
            )
            read(active)
            // For example, a successful clear sends a null activity and sets this to false.
            shown = watching != null
        } catch (_: IOException) {
            drop()
            // A failed clear is not retried; drop has already reset shown, so the next clear
            // returns early.
            if (watching != null) retry = worker.schedule(::push, 30, TimeUnit.SECONDS)
        }
    }

    private fun connect(): DiscordPipe? {
        // Any exception from the opener, not only an IOException, counts as Discord being
        // unreachable.
        val opened = runCatching { open() }.getOrNull() ?: return null
        return try {
            opened.write(DiscordIpc.encode(0, DiscordIpc.handshake(clientId)))
            // The handshake is accepted only if Discord answers with a frame opcode.
            if (read(opened).first != 1) throw IOException("Discord refused the handshake")
            pipe = opened
            opened
        } catch (_: IOException) {
            runCatching { opened.close() }
            null
        }
    }

    private fun read(active: DiscordPipe): Pair<Int, String> {
        val header = ByteArray(8)
        active.readFully(header)
        val (op, length) = DiscordIpc.header(header)
        // The declared length is checked before allocating, so a corrupt header cannot request a
        // huge buffer.
        if (length !in 0..65536) throw IOException("Bad frame")
        val body = ByteArray(length)
        active.readFully(body)
        // The body is read before the close opcode is rejected; the caller then drops the
        // connection.
        if (op == 2) throw IOException("Discord closed the connection")
        return op to body.decodeToString()
    }

    private fun drop() {
        // Close errors are ignored; clearing pipe and shown makes the next push reconnect and
        // handshake again.
        runCatching { pipe?.close() }
        pipe = null
        shown = false
    }

    companion object {
        /**
         * Reads `-Ddornetra.discordClientId=…` from the launch command.
         * Null means Rich Presence simply stays off.
         */
        fun fromSystemProperty(): DiscordPresence? =
            System.getProperty("dornetra.discordClientId")
                ?.trim()
                ?.takeIf { id -> id.isNotEmpty() && id.all(Char::isDigit) }
                ?.let(::DiscordPresence)
    }
}

/**
 * A missing os.name counts as not Windows, so the Unix socket path is used.
 */
private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

/** Opens the first Discord IPC endpoint that can be reached, or returns null. */
private fun openDiscord(): DiscordPipe? =
    DiscordIpc.candidates(windows) { name -> System.getenv(name) }
        .firstNotNullOfOrNull { endpoint ->
            runCatching { if (windows) WindowsPipe(endpoint) else UnixPipe(endpoint) }.getOrNull()
        }

private class WindowsPipe(path: String) : DiscordPipe {
    // The named pipe shows up as an ordinary file handle.
    private val file = RandomAccessFile(path, "rw")

    override fun write(bytes: ByteArray) = file.write(bytes)

    override fun readFully(bytes: ByteArray) = file.readFully(bytes)

    override fun close() = file.close()
}
