/*
 * What a player engine is asked to play and the states it passes through.
 */
package app.dornetra.player

/** How the stream at a [MediaSource]'s URL is packaged. */
enum class StreamContainer { MpegTs }

data class MediaSource(val url: String, val container: StreamContainer)

sealed interface PlaybackState {
    data object Idle : PlaybackState
    data object Loading : PlaybackState
    data object Playing : PlaybackState
    data object Ended : PlaybackState
    data class Failed(val message: String) : PlaybackState
}
