/*
 * Reminders set from the guide: kept in reminders.json, published as a StateFlow, handed out once
 * their start comes (and then marked fired), and opened on request (a notification click).
 */
package app.dornetra.shared.guide

import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.load
import app.dornetra.shared.storage.save
import java.util.UUID
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer

/** A reminder for [title] on [channelName] (channel [channelId] of playlist [playlistId]). */
@Serializable
data class GuideReminder(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val channelName: String,
    val playlistId: String,
    val channelId: String,
    val startMs: Long,
    val fired: Boolean = false,
) {
    @Transient val start: Instant = Instant.fromEpochMilliseconds(startMs)
}

class GuideReminders(private val store: AtomicFileBlobStore) {
    private val serializer = ListSerializer(GuideReminder.serializer())
    private val _all = MutableStateFlow(store.load(serializer, emptyList()).sortedBy { it.startMs })
    val all: StateFlow<List<GuideReminder>> = _all

    private val _opened = MutableStateFlow<GuideReminder?>(null)
    /** The reminder last asked to be opened; the app shows its channel and then calls [opened]. */
    val openedReminder: StateFlow<GuideReminder?> = _opened

    fun add(reminder: GuideReminder) = update { it + reminder }

    fun remove(id: String) = update { list -> list.filter { it.id != id } }

    /** The reminders whose start has come and that have not fired, now marked fired. */
    fun due(now: Instant): List<GuideReminder> {
        val due = _all.value.filter { !it.fired && it.start <= now }
        if (due.isNotEmpty()) update { list -> list.map { if (it in due) it.copy(fired = true) else it } }
        return due
    }

    fun open(id: String) {
        _opened.value = _all.value.firstOrNull { it.id == id }
    }

    fun opened() {
        _opened.value = null
    }

    @Synchronized
    private fun update(change: (List<GuideReminder>) -> List<GuideReminder>) {
        _all.value = change(_all.value).sortedBy { it.startMs }
        store.save(serializer, _all.value)
    }
}
