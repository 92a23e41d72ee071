/*
 * The app's view of self-updating: the status the Settings screen shows and the actions it offers.
 * The Windows updater implements it; where nothing self-updates, Platform.updater is null.
 */
package app.dornetra.ui.app

interface AppUpdates {
    val status: UpdateStatus

    /** Asks the feed for a newer version; [userAsked] shows the result even when up to date. */
    fun check(userAsked: Boolean)

    /** Downloads (when needed) and installs the offered update. */
    fun install()

    /** Dismisses the offered update until the next check. */
    fun later()

    /** The server refuses this version: offer an update that can't be put off. */
    fun required(minVersion: String)
}

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Failed(val message: String?, val version: String? = null) : UpdateStatus
    data class Available(
        val version: String,
        val notes: String,
        val size: Long,
        val required: Boolean,
        val later: Boolean,
        val cached: Boolean,
        val fresh: Boolean,
        val ready: Boolean,
    ) : UpdateStatus
    data class Downloading(val version: String, val fraction: Float) : UpdateStatus
    data class Installing(val version: String) : UpdateStatus
}
