/*
 * Caches sets of matching track ids, keyed by query, phase, optional filter and visibility scope.
 * Recency is the insertion order of one LinkedHashMap: reads and writes re-insert a key at the
 * end, and eviction trims from the front, so the first key is always the least recently used.
 */
package com.velnoro.p3.ui.screens.tracks.cache

import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterPhase

// Least-recently-used cache of matching track ids, bounded by maxEntries.
class TrackQueryCache(
    private val maxEntries: Int = 200
) {
    private data class CacheKey(
        val query: String,
        val phase: FilterPhase,
        val filter: FilterNode?,
        val visibilityScope: TrackVisibilityScope
    )

    /**
     * The constructor argument is only an initial capacity; the size limit is enforced in
     * putCached.
     */
    private val entries = LinkedHashMap<CacheKey, Set<Long>>(maxEntries)

    fun getCached(
        query: String,
        phase: FilterPhase,
        filter: FilterNode?,
        scope: TrackVisibilityScope
    ): Set<Long>? {
        val key = CacheKey(query, phase, filter, scope)
        // Re-insert so the entry becomes the most recently used one.
        val value = entries.remove(key) ?: return null
        entries[key] = value
        return value
    }

    fun putCached(
        query: String,
        phase: FilterPhase,
        filter: FilterNode?,
        scope: TrackVisibilityScope,
        ids: Set<Long>
    ) {
        val key = CacheKey(query, phase, filter, scope)
        // Removing first moves an overwritten key to the end, since a plain put keeps its old
        // position.
        entries.remove(key)
        entries[key] = ids
        // Evict the oldest entries until the size limit holds.
        while (entries.size > maxEntries) {
            // With maxEntries at zero, this loop also evicts the entry just added.
            val eldestKey = entries.keys.firstOrNull() ?: break
            entries.remove(eldestKey)
        }
    }

    fun getCachedAcrossPhases(
        query: String,
        filter: FilterNode?,
        scope: TrackVisibilityScope
    ): Set<Long>? {
        var found = false
        val combined = mutableSetOf<Long>()
        for (phase in FilterPhase.all()) {
            // Each hit here also refreshes that phase's recency.
            val value = getCached(query, phase, filter, scope)
            if (value != null) {
                found = true
                combined.addAll(value)
            }
        }
        // Hits that are all empty sets return an empty set, not null.
        return if (found) combined else null
    }

    fun containsAllPhases(
        query: String,
        filter: FilterNode?,
        scope: TrackVisibilityScope
    ): Boolean {
        // containsKey leaves recency order unchanged.
        return FilterPhase.all().all { phase ->
            entries.containsKey(CacheKey(query, phase, filter, scope))
        }
    }
}
