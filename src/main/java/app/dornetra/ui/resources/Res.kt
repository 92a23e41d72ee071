/*
 * Accessors for the strings in composeResources/values/strings.xml, which the build turns into the
 * .cvr file that Compose resources read at run time.
 */
@file:OptIn(InternalResourceApi::class)

package app.dornetra.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * string and plurals are empty objects that serve only as receivers for the extension properties
 * below, so callers write Res.string.key.
 */
object Res {
    object string
    object plurals
}

// Classpath path (no leading slash) of the converted file; the library opens it with
// ClassLoader.getResourceAsStream(path) and reads `size` bytes at `offset`.
private const val STRINGS_CVR = "composeResources/app.dornetra.ui.resources/values/strings.commonMain.cvr"

/** key -> (byte offset, byte length) of that key's line in the .cvr file, computed once. */
private val cvrIndex: Map<String, Pair<Long, Long>> by lazy {
    // The whole file is read into memory once, on first use. If the resource is missing,
    // getResourceAsStream returns null and !! throws.
    val bytes = Res::class.java.classLoader.getResourceAsStream(STRINGS_CVR)!!.use { it.readBytes() }
    val index = HashMap<String, Pair<Long, Long>>()
    var start = 0
    // Splits the file on newline bytes and stores each line's byte start and byte length, without
    // the newline. Example: a first line of 10 bytes with its newline at index 10 gives (0, 10),
    // and the next line starts at 11.
    while (start < bytes.size) {
        var end = start
        // Scanning bytes rather than chars keeps the offsets in bytes, which is what the library
        // reads. In UTF-8 no multibyte character contains the newline byte, so splitting on it
        // never cuts a character in half.
        while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
        val line = String(bytes, start, end - start, Charsets.UTF_8)
        // The key is the text between the first and second '|'. A line with no '|' uses the whole
        // line as its key. If two lines share a key, the later one wins.
        val key = line.substringAfter('|').substringBefore('|')
        index[key] = start.toLong() to (end - start).toLong()
        // Skips the newline. A trailing newline leaves start equal to bytes.size, so no empty
        // entry is added.
        start = end + 1
    }
    index
}

/**
 * getValue throws NoSuchElementException for a key not in the file, so a missing string fails when
 * its accessor is read. The item has an empty qualifier set and points at the one file.
 */
private fun item(key: String): ResourceItem {
    val (offset, size) = cvrIndex.getValue(key)
    return ResourceItem(setOf(), STRINGS_CVR, offset, size)
}

/**
 * Each getter builds a new StringResource on every read: id "string:" plus the key, the key as
 * name, and one item covering that key's line.
 */
val Res.string.account_dornetra_is_ready: StringResource
    get() = StringResource("string:account_dornetra_is_ready", "account_dornetra_is_ready", setOf(item("account_dornetra_is_ready")))

val Res.string.sys_download_mismatch: StringResource
    get() = StringResource("string:sys_download_mismatch", "sys_download_mismatch", setOf(item("sys_download_mismatch")))

val Res.string.sys_download_stopped: StringResource
    get() = StringResource("string:sys_download_stopped", "sys_download_stopped", setOf(item("sys_download_stopped")))

val Res.string.sys_download_too_big: StringResource
    get() = StringResource("string:sys_download_too_big", "sys_download_too_big", setOf(item("sys_download_too_big")))

val Res.string.sys_install_busy: StringResource
    get() = StringResource("string:sys_install_busy", "sys_install_busy", setOf(item("sys_install_busy")))

val Res.string.sys_installer_code: StringResource
    get() = StringResource("string:sys_installer_code", "sys_installer_code", setOf(item("sys_installer_code")))

val Res.string.sys_open_dornetra: StringResource
    get() = StringResource("string:sys_open_dornetra", "sys_open_dornetra", setOf(item("sys_open_dornetra")))

val Res.string.sys_open_to_update: StringResource
    get() = StringResource("string:sys_open_to_update", "sys_open_to_update", setOf(item("sys_open_to_update")))

val Res.string.sys_quit: StringResource
    get() = StringResource("string:sys_quit", "sys_quit", setOf(item("sys_quit")))

val Res.string.sys_recording_one: StringResource
    get() = StringResource("string:sys_recording_one", "sys_recording_one", setOf(item("sys_recording_one")))

val Res.string.sys_reminder_for: StringResource
    get() = StringResource("string:sys_reminder_for", "sys_reminder_for", setOf(item("sys_reminder_for")))

val Res.string.sys_reminder_starting_now: StringResource
    get() = StringResource("string:sys_reminder_starting_now", "sys_reminder_starting_now", setOf(item("sys_reminder_starting_now")))

val Res.string.sys_reminder_starts_in: StringResource
    get() = StringResource("string:sys_reminder_starts_in", "sys_reminder_starts_in", setOf(item("sys_reminder_starts_in")))

val Res.string.sys_stop_and_quit: StringResource
    get() = StringResource("string:sys_stop_and_quit", "sys_stop_and_quit", setOf(item("sys_stop_and_quit")))

val Res.string.sys_update_cancelled: StringResource
    get() = StringResource("string:sys_update_cancelled", "sys_update_cancelled", setOf(item("sys_update_cancelled")))

val Res.string.sys_update_unreachable: StringResource
    get() = StringResource("string:sys_update_unreachable", "sys_update_unreachable", setOf(item("sys_update_unreachable")))

val Res.string.sys_update_unsigned: StringResource
    get() = StringResource("string:sys_update_unsigned", "sys_update_unsigned", setOf(item("sys_update_unsigned")))

val Res.string.sys_update_wrong_signer: StringResource
    get() = StringResource("string:sys_update_wrong_signer", "sys_update_wrong_signer", setOf(item("sys_update_wrong_signer")))

val Res.string.sys_waiting: StringResource
    get() = StringResource("string:sys_waiting", "sys_waiting", setOf(item("sys_waiting")))

val Res.string.watch_recordings: StringResource
    get() = StringResource("string:watch_recordings", "watch_recordings", setOf(item("watch_recordings")))

/**
 * The plural uses the same file and index as the strings, with an id prefixed "plurals:".
 */
val Res.plurals.sys_recording_many: PluralStringResource
    get() = PluralStringResource("plurals:sys_recording_many", "sys_recording_many", setOf(item("sys_recording_many")))
