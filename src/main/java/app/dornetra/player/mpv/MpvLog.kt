/*
 * Where libmpv's log lines go, and the scrubbing that keeps secrets in stream URLs out of logs.
 */
package app.dornetra.player.mpv

object MpvLog {
    /** Receives each log line that an engine's libmpv writes; null drops them. */
    @Volatile
    var sink: ((String) -> Unit)? = null

    private val secrets = listOf(
        // Query parameters such as player_api.php?username=u&password=p.
        Regex("(?i)(pass(?:word)?=)[^&\\s]+") to "$1***",
        // Xtream stream paths: /live/user/password/123.ts.
        Regex("(/(?:live|movie|series|timeshift)/[^/\\s]+/)[^/\\s]+/") to "$1***/",
        // User info in a URL: http://user:password@host/.
        Regex("(://[^/\\s:@]+:)[^@\\s/]+@") to "$1***@",
    )

    /** The line with passwords in URLs replaced by ***. */
    fun scrub(line: String): String = secrets.fold(line) { text, (regex, replacement) -> text.replace(regex, replacement) }
}
