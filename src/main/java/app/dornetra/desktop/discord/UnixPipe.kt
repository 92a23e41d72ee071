/*
 * Connects to a Unix domain socket at the given path and implements writing and exact-length
 * reading with NIO channel loops. A missing socket file fails fast, and a failed connect closes
 * the channel before rethrowing. Writes repeat until the buffer is drained, and reads repeat until
 * it is full, treating end-of-stream as an IOException.
 */
package app.dornetra.desktop.discord

import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class UnixPipe(path: String) : DiscordPipe {
    private val channel: SocketChannel

    init {
        if (!File(path).exists()) throw IOException("No socket")
        channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            channel.connect(UnixDomainSocketAddress.of(path))
        } catch (error: IOException) {
            channel.close()
            throw error
        }
    }

    override fun write(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    override fun readFully(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) throw IOException("Discord went away")
        }
    }

    override fun close() = channel.close()
}
