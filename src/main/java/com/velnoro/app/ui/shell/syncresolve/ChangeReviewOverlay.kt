package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/**
 * In-memory overlay that accumulates review actions per source and re-applies
 * them over a baseline list of playlist changes.
 */
data class ChangeReviewOverlay(
    val entries: List<Entry> = emptyList(),
    val nextId: Long = 1L,
) {
    /**
     * One overlay record. [saved] is false until the entry is marked saved.
     */
    data class Entry(
        val id: Long,
        val source: Source,
        val action: ResolveAction,
        val saved: Boolean = false,
    )

    /** Records [action] as an unsaved entry under the next id. */
    fun withEntry(
        source: Source,
        action: ResolveAction,
    ): ChangeReviewOverlay =
        copy(
            entries = entries + Entry(id = nextId, source = source, action = action),
            nextId = nextId + 1L,
        )

    /**
     * Marks entry [id] as saved.
     */
    fun markSaved(id: Long): ChangeReviewOverlay =
        copy(entries = entries.map { entry -> if (entry.id == id) entry.copy(saved = true) else entry })

    /** Removes entry [id]. */
    fun removeEntry(id: Long): ChangeReviewOverlay = copy(entries = entries.filter { entry -> entry.id != id })

    /**
     * Removes every entry whose id is in [ids]; an empty set returns this same instance unchanged,
     * and ids with no matching entry are ignored.
     */
    fun removeEntries(ids: Set<Long>): ChangeReviewOverlay =
        if (ids.isEmpty()) this
        else copy(entries = entries.filter { entry -> entry.id !in ids })

    /**
     * Ids of the saved entries for [source], limited to actions whose tag id is
     * in [tagIds] when [tagIds] is not null.
     */
    fun collectSavedIds(
        source: Source,
        tagIds: Set<String>?,
    ): Set<Long> =
        entries
            .filter { entry ->
                entry.source == source && entry.saved &&
                    (tagIds == null || entry.action.tagIdAtSource in tagIds)
            }
            // Keeps the ids in list order.
            .mapTo(LinkedHashSet()) { entry -> entry.id }

    /**
     * Applies the actions of [source]'s entries over [baseline], in entry order.
     */
    fun applyActions(
        source: Source,
        baseline: List<PlaylistChange>,
    ): List<PlaylistChange> = mergeActions(baseline, entries.filter { it.source == source }.map { it.action })

    /** Whether any saved entry exists. */
    fun hasSavedEntries(): Boolean = entries.any { it.saved }
}
