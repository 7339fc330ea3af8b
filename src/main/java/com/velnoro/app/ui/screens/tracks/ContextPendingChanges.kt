/*
 * Collects pending change counts per source and per tag, plus sets of source keys by sync status,
 * so track-screen badges can query them. create keeps only unresolved sync states via
 * keepUnresolvedEntries and keys everything it derives by sourceKey. The query methods look up
 * SourceInfo and Tag objects through the same sourceKey, so keys must be built the same way on
 * both sides. Each query takes a predicate that picks which contexts count.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.sync.PendingSyncState
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.screens.tracks.TracksScreenStateFactory.sourceKey
import com.velnoro.app.ui.screens.tracks.TracksScreenStateFactory.syncProgressPercent
import com.velnoro.app.ui.screens.tracks.TracksScreenStateFactory.tagKey
import com.velnoro.app.ui.screens.tracks.TracksScreenStateFactory.tagSourceKey
import com.velnoro.app.ui.shell.syncresolve.keepUnresolvedEntries
import com.velnoro.app.ui.shell.syncresolve.pendingChangesFor

/**
 * Pending change counts keyed by source and by tag, together with the keys of sources
 * that are syncing or interrupted, and the uncounted source and tag keys in [uncounted].
 */
data class ContextPendingChanges(
    val sourceChangesByKey: Map<String, Int> = emptyMap(),
    val tagChangesByKey: Map<String, Int> = emptyMap(),
    val syncingSourceKeys: Set<String> = emptySet(),
    val interruptedSourceKeys: Set<String> = emptySet(),
    val uncounted: PendingSyncState = PendingSyncState(),
) {
    /** Sums the pending changes of the matching sources, preferring the counts in [sourceChangesByKey]. */
    fun sumPendingChanges(
        contexts: List<SourceInfo>,
        predicate: (SourceInfo) -> Boolean,
    ): Int = contexts
        .filter(predicate)
        .sumOf { sourceChangesByKey[sourceKey(it.source)] ?: it.pendingChanges }

    /**
     * True when any context passing the predicate has its source key in syncingSourceKeys; an
     * empty list gives false.
     */
    fun anySyncing(contexts: List<SourceInfo>, predicate: (SourceInfo) -> Boolean): Boolean = contexts
        .any { predicate(it) && sourceKey(it.source) in syncingSourceKeys }

    fun anyInterrupted(contexts: List<SourceInfo>, predicate: (SourceInfo) -> Boolean): Boolean = contexts
        .any { predicate(it) && sourceKey(it.source) in interruptedSourceKeys }

    fun anyUncounted(contexts: List<SourceInfo>, predicate: (SourceInfo) -> Boolean): Boolean = contexts
        .any { predicate(it) && sourceKey(it.source) in uncounted.uncountedSourceKeys }

    /**
     * Checks only the tag's owning source, so every tag of an interrupted source reports as
     * interrupted.
     */
    fun isTagInterrupted(tag: Tag): Boolean = sourceKey(tag.source.source) in interruptedSourceKeys

    /**
     * True when the tag's source is uncounted but the tag's own key is not among the uncounted tag
     * keys.
     */
    fun isTagPending(tag: Tag): Boolean = sourceKey(tag.source.source) in uncounted.uncountedSourceKeys &&
        tagKey(tag) !in uncounted.uncountedTagKeys

    companion object {
        /**
         * Builds the pending changes from the unresolved sync states: a state's progress
         * count wins over the count derived from the source's info.
         */
        fun create(
            sourceInfos: List<SourceInfo>,
            favoriteSources: Map<Source, SourceInfo>,
            syncStates: Map<Source, SyncState>,
            trackSyncProgress: Map<TagSource, SyncState>,
            pendingChangeCounts: Map<String, Int>,
            pendingSyncResult: PendingSyncState,
            sourceFilter: SourceFilter,
        ): ContextPendingChanges {
            val keptStates = keepUnresolvedEntries(syncStates, sourceFilter)
            // States whose progress percent is null are dropped, which leaves those sources to the
            // fallback count below.
            val progressByKey = keptStates.mapNotNull { (source, state) ->
                syncProgressPercent(state)?.let { sourceKey(source) to it }
            }.toMap()
            val statesByKey = keptStates.mapKeys { (source, _) -> sourceKey(source) }
            // A failed state marks its source as interrupted.
            val interruptedKeys = statesByKey.filterValues { it is SyncState.FailedState }.keys
            val syncingKeys = statesByKey.filterValues {
                it is SyncState.Completed || it is SyncState.CancelledState
            }.keys
            val sourceChanges = sourceInfos.associate { info ->
                val key = sourceKey(info.source)
                // A favorites entry for the same source replaces the info used for the fallback
                // count.
                val displayInfo = favoriteSources[info.source] ?: info
                // Only sources in sourceInfos get an entry, and a progress value wins over the
                // derived count: progress 40 beats a derived count of 3.
                key to (progressByKey[key] ?: pendingChangesFor(displayInfo, statesByKey[key]))
            }
            val tagProgress = trackSyncProgress.mapNotNull { (tagSource, state) ->
                syncProgressPercent(state)?.let { tagSourceKey(tagSource) to it }
            }.toMap()
            // In the map sum, tag progress overrides pendingChangeCounts on the same key: counts
            // {a=2} plus progress {a=50} gives a=50.
            return ContextPendingChanges(
                sourceChangesByKey = sourceChanges,
                tagChangesByKey = pendingChangeCounts + tagProgress,
                syncingSourceKeys = syncingKeys,
                interruptedSourceKeys = interruptedKeys,
                uncounted = pendingSyncResult,
            )
        }
    }
}
