/*
 * Keeps a map from selected tag keys to their sibling tags. Repository flows fill the map, and
 * they are started and cancelled as the selection changes. expandWithSiblings publishes the
 * selection into a replaying shared flow and answers at once from the sibling lists already
 * cached. The collector launched by startObserving reacts later: it updates the recency order,
 * starts observers for newly wanted keys and evicts the rest. observerJobs and recentKeys are
 * changed only inside that collector. Until it runs, expansions return just the selected tags.
 */
package com.velnoro.p3.ui.tags

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Maintains a bounded-history cache of sibling tags related to
 * selected and recently selected tags.
 *
 * Repeated identical selections are ignored, and retained memory is bounded
 * by expanding suggestions from:
 * 1. all currently selected tags, plus
 * 2. up to [recentLimit] most recently selected tags.
 */
class TagSuggestionCache(
    private val tagRepository: TagRepository,
    private val scope: CoroutineScope,
    private val tagLookup: (String) -> Tag?,
    private val recentLimit: Int = 250,
    private val maxActiveTags: Int = 500
) {

    /**
     * With replay 1 and DROP_OLDEST, tryEmit always succeeds, and a burst of selections leaves
     * only the newest for the collector.
     */
    private val selections = MutableSharedFlow<Set<String>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val tagsByNameState = MutableStateFlow<Map<String, List<Tag>>>(emptyMap())
    val tags: StateFlow<Map<String, List<Tag>>> = tagsByNameState.asStateFlow()

    private val observerJobs = mutableMapOf<String, Job>()
    /**
     * Ordered from oldest to newest, so the front is the least recently selected key and serves as
     * LRU order.
     */
    private val recentKeys = ArrayDeque<String>()

    fun startObserving() {
        scope.launch {
            selections
                .distinctUntilChanged()
                .collect { selected ->
                    markRecent(selected)
                    // Holds the selected keys plus up to recentLimit earlier recent keys.
                    val desired = pickRecent(selected)

                    (desired - observerJobs.keys).forEach { key ->
                        if (observerJobs.size >= maxActiveTags) {
                            // Selected keys are never evicted to make room.
                            val evictable = observerJobs.keys - selected
                            // No room and nothing unselected to evict: skip this key.
                            if (evictable.isEmpty()) return@forEach
                            val evictableLookup = evictable.toHashSet()
                            // With recentKeys [a, b, c] and evictable {c, b}, b is evicted. Keys
                            // already trimmed from recentKeys fall back to an arbitrary evictable
                            // key.
                            val lruEvictable = recentKeys.firstOrNull { it in evictableLookup } ?: evictable.first()
                            evictTag(lruEvictable)
                        }

                        // An unknown key gets no job, so it counts as new again on the next
                        // selection.
                        val tag = tagLookup(key) ?: return@forEach

                        // Sibling observers run in the collecting coroutine's scope.
                        val job = launch {
                            tagRepository.observeSiblingTags(tag).collect { siblings ->
                                tagsByNameState.update { map -> map + (key to siblings) }
                            }
                        }
                        observerJobs[key] = job
                    }

                    (observerJobs.keys - desired).forEach { key ->
                        evictTag(key)
                    }

                    // The map can still exceed the cap when the selection alone is larger than
                    // maxActiveTags. Unselected entries are trimmed, least recent first, until the
                    // map fits or only selected keys remain.
                    if (tagsByNameState.value.size > maxActiveTags) {
                        val evictable = (tagsByNameState.value.keys - selected).toHashSet()
                        while (tagsByNameState.value.size > maxActiveTags && evictable.isNotEmpty()) {
                            val lruEvictable = recentKeys.firstOrNull { it in evictable } ?: evictable.first()
                            evictable.remove(lruEvictable)
                            evictTag(lruEvictable)
                        }
                    }
                }
        }
    }

    fun expandWithSiblings(selectedTags: List<Tag>): List<Tag> {
        if (selectedTags.isEmpty()) return emptyList()
        selections.tryEmit(selectedTags.map { TagKeys.key(it) }.toSet())

        val seenKeys = HashSet<String>(selectedTags.size * 2)
        val expanded = ArrayList<Tag>(selectedTags.size * 2)
        // This reads the cache as it is now, so siblings for a newly emitted selection show up
        // only in later calls.
        val siblingsSnapshot = tags.value

        selectedTags.forEach { selected ->
            val selectedKey = TagKeys.key(selected)
            // Deduplication keeps the first occurrence. For [A, B], where B is a sibling of A, the
            // result is A, A's siblings including B, and then B's remaining siblings.
            if (seenKeys.add(selectedKey)) {
                expanded += selected
            }

            siblingsSnapshot[selectedKey].orEmpty().forEach { sibling ->
                val key = TagKeys.key(sibling)
                if (seenKeys.add(key)) {
                    expanded += sibling
                }
            }
        }

        return expanded
    }

    private fun evictTag(key: String) {
        // Cancelling first stops the observer from writing the entry back after it is removed.
        observerJobs.remove(key)?.cancel()
        tagsByNameState.update { map -> map - key }
        recentKeys.remove(key)
    }

    private fun markRecent(selected: Set<String>) {
        selected.forEach { key ->
            recentKeys.remove(key)
            // Removing and re-appending moves the key to the newest end.
            recentKeys.addLast(key)
        }

        // With the defaults, history is capped at 750 keys.
        val boundedSize = maxActiveTags + recentLimit
        while (recentKeys.size > boundedSize) {
            recentKeys.removeFirst()
        }
    }

    private fun pickRecent(selected: Set<String>): Set<String> {
        val desired = HashSet<String>(selected.size + recentLimit)
        desired.addAll(selected)
        if (recentLimit <= 0) return desired

        var capacity = recentLimit
        var index = recentKeys.lastIndex
        // Walks from newest to oldest, and selected keys do not use capacity. With recentLimit 2,
        // recent [x, y, a] and selection {a}, the walk adds y and x.
        while (index > -1 && capacity > 0) {
            val key = recentKeys[index]
            if (desired.add(key)) {
                capacity--
            }
            index--
        }
        return desired
    }
}
