/*
 * Builds and parses the byte frames and JSON messages for Discord's local IPC without doing any
 * I/O. Callers frame a handshake or SET_ACTIVITY string with encode, and read a received header
 * with header to learn how many payload bytes follow. They choose socket paths to try from
 * candidates. Activity text is trimmed and clamped before it goes into the payload.
 */
package app.dornetra.desktop.discord

import app.dornetra.shared.presence.Watching
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Pure codec for the Discord local-IPC wire protocol: an 8-byte little-endian header
 * ([opcode:i32][payloadLength:i32]) followed by a UTF-8 JSON payload.
 */
object DiscordIpc {
    /** Frames carrying a JSON payload as an LE `[opcode][length]` header followed by UTF-8 bytes. */
    fun encode(op: Int, json: String): ByteArray {
        val body = json.encodeToByteArray()
        // Capacity is exactly 8 header bytes plus the encoded body, so array() returns the whole
        // frame with no slack. The length field counts UTF-8 bytes, not characters: "é" counts as
        // 2.
        return ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(op).putInt(body.size).put(body).array()
    }

    /** Reads the `(opcode, payloadLength)` pair from the first 8 bytes of a frame, LE. */
    fun header(bytes: ByteArray): Pair<Int, Int> {
        // Needs at least 8 bytes. The two reads run left to right, so the first int is the opcode
        // and the second is the payload length.
        val b = ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN)
        return b.int to b.int
    }

    /** The HANDSHAKE JSON: `{"v":1,"client_id":...}`. */
    fun handshake(clientId: String): String =
        buildJsonObject { put("v", 1); put("client_id", clientId) }.toString()

    /**
     * A `SET_ACTIVITY` command for [pid]; a null [watching] clears the activity.
     */
    fun setActivity(pid: Long, watching: Watching?, nonce: String): String = buildJsonObject {
        put("cmd", "SET_ACTIVITY")
        putJsonObject("args") {
            put("pid", pid)
            if (watching == null) put("activity", JsonNull)
            else put("activity", activity(watching))
        }
        put("nonce", nonce)
    }.toString()

    private fun activity(w: Watching): JsonObject = buildJsonObject {
        put("type", 3) // Watching
        put("details", fit(w.channel))
        put("state", fit(w.playlist))
        putJsonObject("timestamps") { put("start", w.since) }
        putJsonObject("assets") {
            put("large_image", "dornetra-mark-white-1024")
            put("large_text", "Dornetra")
        }
        putJsonArray("buttons") {
            addJsonObject { put("label", "Get Dornetra"); put("url", "https://app.example") }
        }
    }

    /** Clamps details/state to 2..128 characters. */
    private fun fit(text: String): String {
        val t = text.trim()
        return when {
            // Taking 127 characters plus the ellipsis gives exactly 128. A result shorter than 2
            // is padded with spaces, so "x" becomes "x ".
            t.length > 128 -> t.take(127) + "\u2026"
            t.length < 2 -> t.padEnd(2, ' ')
            else -> t
        }
    }

    /**
     * The IPC pipe paths to probe, in order: the Windows named pipes, or on other systems the
     * sockets under the temp/runtime directories including the flatpak and snap variants.
     * [env] is injected so this stays pure.
     */
    fun candidates(windows: Boolean, env: (String) -> String?): List<String> {
        if (windows) return (0..9).map { """\\.\pipe\discord-ipc-$it""" }
        val dirs = listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")
            .mapNotNull { env(it)?.trimEnd('/')?.takeIf(String::isNotEmpty) } + "/tmp"
        val roots = dirs.distinct().flatMap { dir ->
            listOf(dir, "$dir/app/com.discordapp.Discord", "$dir/snap.discord")
        }
        return roots.flatMap { root -> (0..9).map { "$root/discord-ipc-$it" } }
    }
}
