package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Syncs the user's sources in the background. Callers read the sync state of every source under
 * several names (syncStates, observeSyncStates(), sourceSyncStates, activeSources(), ...) and start
 * or stop a source's sync under several names too; each such name is the member it delegates to.
 */
interface BackgroundSyncService {
    /** The sync state of each source. */
    val syncStates: StateFlow<Map<Source, SyncState>>

    /** The sync state of each list that syncs on its own. */
    fun syncStatuses(): StateFlow<Map<TagSource, SyncState>>

    val sourceInfos: StateFlow<Map<Source, SourceInfo>>

    /** The sources whose combined lists sync now. */
    val combinedListSyncSources: StateFlow<Set<Source>>

    /** The types of the sources that sync live. */
    val activeSourceTypes: StateFlow<Set<SourceType>>

    /** Emits a source whose sync was asked for while it already syncs. */
    val syncEvents: Flow<Source>

    /** Keys of the tracks that syncing has written to the library, and of those it added. */
    val syncedTagKeys: Flow<Set<String>>
    val addedTagKeys: Flow<Set<String>>

    /** Emits a source once the decisions of its review are written to the library. */
    val pushFlushedSignal: Flow<Source>

    /** Emits the last state of each sync that failed or cannot go on without the user. */
    val failureBus: Flow<SyncState>

    /** True while a sync waits in the queue. */
    fun syncEnqueued(): Flow<Boolean>

    /** The sync state of the cloud library's entries; null without a cloud library. */
    fun collectionSyncEntries(): Flow<Map<*, SyncState>>?

    fun startSync(source: Source)
    fun startSyncAfterConnect(source: Source)
    fun startSyncAll()
    fun startSyncOf(sources: Collection<Source>) = sources.forEach(::startSync)
    fun stopSync(source: Source)

    /**
     * Starts a sync of [source] in [mode]: [SyncSnapshotView.Mode.Review] waits for the user's review
     * when it changed something; [SyncSnapshotView.Decisions] applies that review and ends it.
     */
    fun start(source: Source, mode: SyncSnapshotView.Mode)
    fun removeSource(source: Source)
    fun addSource(source: Source)
    fun registerFileSource(source: Source.File)
    fun updateSource(source: Source)
    fun importFile(source: Source, path: String)
    fun startSpotifyCsvSync(source: Source, path: String)
    fun syncTag(tag: Tag)

    fun syncStates(): StateFlow<Map<Source, SyncState>> = syncStates
    fun observeSyncStates(): StateFlow<Map<Source, SyncState>> = syncStates
    fun activeSources(): StateFlow<Map<Source, SyncState>> = syncStates
    fun syncEntries(): Flow<Map<*, SyncState>> = syncStates
    fun results(): Flow<Map<Source, SyncState>> = syncStates
    val sourceSyncStates: StateFlow<Map<Source, SyncState>> get() = syncStates
    val syncStatuses: StateFlow<Map<Source, SyncState>> get() = syncStates
    val syncState: StateFlow<Map<Source, SyncState>> get() = syncStates
    val states: StateFlow<Map<Source, SyncState>> get() = syncStates
    val sourceStates: StateFlow<Map<Source, SyncState>> get() = syncStates
    fun sourceInfoFlow(): StateFlow<Map<Source, SourceInfo>> = sourceInfos
    fun observeSourceInfo(): StateFlow<Map<Source, SourceInfo>> = sourceInfos

    /** True while any source syncs. */
    fun isRunning(): Boolean = syncStates.value.values.any { it is SyncState.Completed }
    fun isRunningFlow(): Flow<Boolean> = syncStates.map { states -> states.values.any { it is SyncState.Completed } }

    fun requestSync(source: Source) = startSync(source)
    fun syncNow(source: Source) = startSync(source)
    fun runSync(source: Source) = startSync(source)
    fun syncSource(source: Source) = startSync(source)
    fun syncFile(source: Source) = startSync(source)
    fun resync(source: Source) = startSync(source)
    fun resyncSource(source: Source) = startSync(source)
    fun cancelSync(source: Source) = stopSync(source)
    fun cancel(source: Source) = stopSync(source)

    /** Emits each time the set of syncs that run or wait changes. */
    fun activeJobStates(): Flow<Unit> = syncStates
        .map { states -> states.filterValues { it is SyncState.Completed || it is SyncState.QueuedState }.keys }
        .distinctUntilChanged()
        .map { }
    fun deleteSource(source: Source) = removeSource(source)
    fun clearSource(source: Source) = removeSource(source)
    /** The sync a list starts on opening or from its page's Sync; none while its source's last sync waits for review, which would replace the review before it is confirmed. */
    fun requestTagSync(tag: Tag) {
        if (syncStates.value.none { (source, state) -> source.id == tag.source.source.id && state is SyncState.CancelledState }) syncTag(tag)
    }
}
