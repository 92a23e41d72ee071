/*
 * Checks DiscordPresence against a fake IPC peer listening on a Unix domain socket in a temp
 * directory. Each frame is an 8-byte little-endian header, opcode then body length, followed by
 * the JSON body. The peer thread reads three frames and queues each one. It answers a handshake
 * (opcode 0) with a READY event and anything else with a null event. The main thread then expects,
 * in order, a handshake carrying the client id, a SET_ACTIVITY with the details, and a frame whose
 * activity is null.
 */
package app.dornetra.desktop.discord

import app.dornetra.shared.presence.Watching
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DiscordPresenceTest {
    private fun SocketChannel.readFrame(): Pair<Int, String> {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        // A read may return fewer bytes than asked, so this loops until the buffer is full; -1
        // means the peer closed, which fails the check.
        while (header.hasRemaining()) check(read(header) >= 0)
        // Offset 4 holds the body length and offset 0 the opcode, matching the order writeFrame
        // puts them in.
        val body = ByteBuffer.allocate(header.getInt(4))
        while (body.hasRemaining()) check(read(body) >= 0)
        return header.getInt(0) to String(body.array())
    }

    private fun SocketChannel.writeFrame(op: Int, json: String) {
        val bytes = json.toByteArray()
        // flip resets the position to 0 so that write sends the whole header and body.
        write(ByteBuffer.allocate(8 + bytes.size).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(bytes.size).put(bytes).flip())
    }

    @Test
    fun `handshake, then the activity is set and cleared over the IPC socket`() {
        val path = Files.createTempDirectory("ipc").resolve("discord-ipc-0")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(path)) }
        val frames = LinkedBlockingQueue<Pair<Int, String>>()
        // A daemon thread, so a peer stuck in accept cannot keep the JVM alive if the client never
        // connects.
        thread(isDaemon = true) {
            server.accept().use { peer ->
                repeat(3) {
                    val frame = peer.readFrame().also(frames::add)
                    peer.writeFrame(1, if (frame.first == 0) """{"evt":"READY"}""" else """{"evt":null}""")
                }
            }
        }
        val presence = DiscordPresence("123") { UnixPipe(path.toString()) }
        presence.show(Watching("News", "Live TV", 1000))
        presence.clear()

        // poll with a timeout instead of take, so a frame that never arrives fails on the !!
        // instead of hanging the test.
        val (op, handshake) = frames.poll(5, TimeUnit.SECONDS)!!
        assertEquals(0, op)
        assertTrue(handshake.contains("\"client_id\":\"123\""))
        val shown = Json.parseToJsonElement(frames.poll(5, TimeUnit.SECONDS)!!.second).jsonObject
        assertEquals("SET_ACTIVITY", shown["cmd"]!!.jsonPrimitive.content)
        assertEquals("News", shown["args"]!!.jsonObject["activity"]!!.jsonObject["details"]!!.jsonPrimitive.content)
        val cleared = Json.parseToJsonElement(frames.poll(5, TimeUnit.SECONDS)!!.second).jsonObject
        assertEquals(JsonNull, cleared["args"]!!.jsonObject["activity"])
        server.close()
    }
}
