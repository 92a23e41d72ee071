/*
 * What the user is watching, as shown to a presence service (Discord Rich Presence on desktop).
 */
package app.dornetra.shared.presence

/** Watching [channel] in [playlist] since [since], in epoch seconds. */
data class Watching(val channel: String, val playlist: String, val since: Long)

interface Presence {
    fun show(watching: Watching)

    fun clear()
}
