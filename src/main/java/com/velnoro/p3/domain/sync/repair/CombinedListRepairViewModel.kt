package com.velnoro.p3.domain.sync.repair

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Finds the tracks that a combined list lost: a track in one list of a link group that another
 * list of the group lacks. Each can be put back into the list that lost it, after a confirmation.
 */
class CombinedListRepairViewModel(
    private val repository: TagRepository,
    private val scope: CoroutineScope,
) {
    /** A track missing from [list], which the other lists of its group hold. */
    data class Item(val trackId: Long, val trackName: String, val list: Tag) {
        val listName: String get() = list.name
    }

    /** [items] is null before the first check; [message] tells the outcome of the last step. */
    data class State(
        val isChecking: Boolean = false,
        val items: List<Item>? = null,
        val pendingRestore: Item? = null,
        val message: String? = null,
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun runCheck() {
        if (mutableState.value.isChecking) return
        mutableState.update { it.copy(isChecking = true, message = null, pendingRestore = null) }
        scope.launch {
            val tags = repository.fetchTags().getOrNull()
            if (tags == null) {
                mutableState.update { it.copy(isChecking = false, message = "Couldn\u2019t read the lists.") }
                return@launch
            }
            val missing = tags.filter { it.linkGroupId != null }.groupBy { it.linkGroupId }.values
                .filter { it.size > 1 }
                .flatMap { group ->
                    val tracksByTag = repository.getTrackIdsByTags(group)
                    val all = tracksByTag.values.flatten().toSet()
                    group.flatMap { tag -> (all - tracksByTag[tag].orEmpty()).map { it to tag } }
                }
            val tracks = repository.getTracksByIds(missing.map { it.first }.distinct())
            val items = missing.map { (trackId, tag) -> Item(trackId, tracks[trackId]?.info?.title ?: "Track $trackId", tag) }
            mutableState.update {
                it.copy(
                    isChecking = false,
                    items = items,
                    message = if (items.isEmpty()) "No combined list lost a track." else null,
                )
            }
        }
    }

    /** Asks to confirm putting [item] back. */
    fun restore(item: Item) {
        mutableState.update { it.copy(pendingRestore = item, message = null) }
    }

    fun cancelRestore() {
        mutableState.update { it.copy(pendingRestore = null) }
    }

    fun confirmRestore() {
        val item = mutableState.value.pendingRestore ?: return
        scope.launch {
            val result = repository.addTagToTrack(item.trackId, null, item.list)
            mutableState.update { current ->
                current.copy(
                    pendingRestore = null,
                    items = if (result.isRight()) current.items?.minus(item) else current.items,
                    message = if (result.isRight()) {
                        "Put ${item.trackName} back in ${item.listName}."
                    } else {
                        "Couldn\u2019t put ${item.trackName} back in ${item.listName}."
                    },
                )
            }
        }
    }
}
