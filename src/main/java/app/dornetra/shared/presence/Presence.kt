/*
 * What the user is watching, as shown to a presence service (Discord Rich Presence on desktop).
 */
package app.dornetra.shared.presence

/** Watching [game] (the channel) in [league] (its playlist) since [since], in epoch seconds. */
data class Watching(val game: String, val league: String, val since: Long)

interface Presence {
    fun show(watching: Watching)

    fun clear()
}
