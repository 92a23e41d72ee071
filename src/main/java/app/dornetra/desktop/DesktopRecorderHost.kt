/*
 * Receives recorder callbacks about running entries and the next scheduled start. It publishes the
 * running list as a state flow, toggles keep-awake from it, and answers whether the process should
 * stay alive.
 */
package app.dornetra.desktop

import app.dornetra.shared.recorder.RecorderHost
import app.dornetra.shared.recorder.RecordingEntry
import app.dornetra.shared.recorder.RecordingStatus
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks running recordings and the next scheduled start, so the process can stay up for them.
 */
object DesktopRecorderHost : RecorderHost {
    private val _active = MutableStateFlow<List<RecordingEntry>>(emptyList())
    val active: StateFlow<List<RecordingEntry>> = _active

    /**
     * Written by nextStartChanged and read by keepRunning, possibly on different threads.
     */
    @Volatile
    private var next: Instant? = null

    /**
     * Any entry in the list counts toward keepRunning, but only entries with Recording status hold
     * keep-awake.
     */
    override fun activeChanged(running: List<RecordingEntry>) {
        _active.value = running
        // While a recording is live the machine must not sleep. Released the moment it is not.
        KeepAwake.set(running.any { it.status == RecordingStatus.Recording })
    }

    override fun nextStartChanged(at: Instant?) {
        // A start already in the past gives a negative gap, so keepRunning still counts it. A null
        // value means nothing is scheduled.
        next = at
    }

    /**
     * True while a recording runs or one is scheduled to start within 12 hours.
     */
    fun keepRunning(): Boolean =
        _active.value.isNotEmpty() || next?.let { it - Clock.System.now() < 12.hours } == true
}
