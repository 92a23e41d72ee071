package app.dornetra.desktop.discord

import java.io.Closeable

/**
 * The transport to Discord's local IPC pipe (unix socket or Windows named pipe).
 */
interface DiscordPipe : Closeable {
    /** Writes all of [bytes]. */
    fun write(bytes: ByteArray)
    /** Reads exactly [bytes].size bytes into [bytes]. */
    fun readFully(bytes: ByteArray)
}
