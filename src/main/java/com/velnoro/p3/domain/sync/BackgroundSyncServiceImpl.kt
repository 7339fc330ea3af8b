package com.velnoro.p3.domain.sync

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.sync.SyncStateHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The sync engine. Each sync waits in a queue ([SyncState.QueuedState]) for one of
 * [maxParallel] slots, then runs in the [SyncService] that handles its source
 * ([SyncState.Completed], with progress) and ends as [SyncState.CompletedState], as a stopped
 * CompletedState, as [SyncState.PausedState.DisconnectedState] when the account must be
 * connected again, or failed: [SyncState.FailedState] when it broke off after writing part of its
 * items, else [SyncState.PausedState.ConfirmationState]. One source syncs at most once at a time;
 * asking again meanwhile emits [syncEvents]. A sync started for review that changed something, or
 * any sync that changed the source's lists beyond the changes the user ignores while [reviewEverySync] (the settings' Review every
 * sync) holds, ends as [SyncState.CancelledState] until the user's decisions come back through [start]
 * (meanwhile [startSync], and so Sync all, starts none for the source); the ignores among them are kept in [reviews].
 */
class BackgroundSyncServiceImpl(
    private val sources: SourceRepository,
    private val database: LibraryDatabase,
    private val services: SyncServices,
    private val scope: CoroutineScope,
    private val tagRepository: TagRepository? = null,
    private val collectionStatus: StateFlow<CollectionSyncDebugStatus>? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    maxParallel: Int = 2,
    private val reviews: ReviewRepository? = null,
    private val reviewEverySync: () -> Boolean = { false },
) : BackgroundSyncService {
    private val stateMap = MutableStateFlow<Map<Source, SyncState>>(emptyMap())
    private val tagStates = MutableStateFlow<Map<TagSource, SyncState>>(emptyMap())
    private val combinedSources = MutableStateFlow<Set<Source>>(emptySet())
    private val events = MutableSharedFlow<Source>(extraBufferCapacity = 16)
    private val syncedTracks = MutableStateFlow<Set<String>>(emptySet())
    private val addedTracks = MutableStateFlow<Set<String>>(emptySet())
    private val flushed = MutableSharedFlow<Source>(extraBufferCapacity = 16)
    private val failures = MutableSharedFlow<SyncState>(extraBufferCapacity = 16)
    private val slots = Semaphore(maxParallel)

    /** Each waiting review's source tracks that left the source, removed once the review is applied. */
    private val heldRemovals = java.util.concurrent.ConcurrentHashMap<Long, List<Long>>()
    private val writer = SourceLibraryWriter(database, clock)

    /** The running or queued sync of each source id. */
    private val runs = mutableMapOf<Long, Run>()

    private class Run(val source: Source, val tag: TagSource?) {
        lateinit var job: Job
    }

    override val syncStates: StateFlow<Map<Source, SyncState>> = stateMap.asStateFlow()

    override fun syncStatuses(): StateFlow<Map<TagSource, SyncState>> = tagStates.asStateFlow()

    override val sourceInfos: StateFlow<Map<Source, SourceInfo>> = sources.observeAllIncludingDisabled()
        .map { infos -> infos.associateBy { it.source } }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    override val combinedListSyncSources: StateFlow<Set<Source>> = combinedSources.asStateFlow()

    override val activeSourceTypes: StateFlow<Set<SourceType>> = sourceInfos
        .map { infos -> infos.values.filter { it.status == SourceStatus.Active }.mapTo(HashSet()) { it.source.type } }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    override val syncEvents: Flow<Source> = events.asSharedFlow()
    override val syncedTagKeys: Flow<Set<String>> = syncedTracks.asStateFlow()
    override val addedTagKeys: Flow<Set<String>> = addedTracks.asStateFlow()
    override val pushFlushedSignal: Flow<Source> = flushed.asSharedFlow()
    override val failureBus: Flow<SyncState> = failures.asSharedFlow()

    override fun syncEnqueued(): Flow<Boolean> = stateMap.map { all -> all.values.any { it is SyncState.QueuedState } }

    /** The cloud library as one entry, keyed by the library's own source. */
    override fun collectionSyncEntries(): Flow<Map<*, SyncState>>? = collectionStatus?.map { status ->
        val library = Source.Tangle(0)
        val state = if (status.phase.isActive) {
            SyncState.Completed(library, title = "Cloud library", done = (status.progress * 100).toInt(), total = 100)
        } else {
            SyncState.IdleState(library)
        }
        mapOf(library to state)
    }

    /** A sync that changed the source's lists waits for review while Review every sync holds, however it started; one that found only changes the user ignores does not. */
    private fun reviewed(source: Source): (SyncResult) -> Boolean = { reviewEverySync() && it.playlists.any { list -> MergeRules.isMergeable(withHolds(source, list)) } }

    /** None while the source's review waits (as [requestTagSync]): a new sync would find the lists written already and remove the tracks the review holds. */
    override fun startSync(source: Source) {
        if (stateMap.value.none { (s, state) -> s.id == source.id && state is SyncState.CancelledState }) launch(source, null, waitsFor = reviewed(source)) { services.sync(source, it) }
    }

    override fun start(source: Source, mode: SyncSnapshotView.Mode) = when (mode) {
        SyncSnapshotView.Mode.Sync -> launch(source, null) { services.sync(source, it) }
        SyncSnapshotView.Mode.Review -> launch(source, null, waitsFor = { it.hasChanges }) { services.sync(source, it) }
        is SyncSnapshotView.Decisions -> launch(source, null) { applyDecisions(source, mode) }
    }

    override fun startSyncAfterConnect(source: Source) = startSync(source)

    override fun startSyncAll() {
        scope.launch {
            sources.observeAll().first()
                .filter { it.status == SourceStatus.Active && services.handles(it.source) }
                .forEach { startSync(it.source) }
        }
    }

    override fun stopSync(source: Source) {
        val run = synchronized(runs) { runs.remove(source.id) } ?: return
        run.job.cancel()
        setState(run, SyncState.CompletedState(source, message = SyncStateHelper.STOPPED_MESSAGE))
    }

    override fun removeSource(source: Source) {
        stopSync(source)
        stateMap.update { all -> all.filterKeys { it.id != source.id } }
        tagStates.update { all -> all.filterKeys { it.source.id != source.id } }
        scope.launch(Dispatchers.IO) { deleteSource(source.id) }
    }

    /** Deletes the source with its tracks and lists, and the library tracks that no other source holds. */
    private fun deleteSource(id: Long) {
        database.transaction {
            val trackIds = database.query("SELECT DISTINCT track_id FROM source_tracks WHERE source_id = ?", id) { it.getLong(1) }
            database.execute("DELETE FROM source_instances WHERE id = ?", id)
            trackIds.forEach {
                database.execute("DELETE FROM tracks WHERE id = ? AND NOT EXISTS (SELECT 1 FROM source_tracks WHERE track_id = ?)", it, it)
            }
        }
        database.invalidate(
            LibrarySchema.SOURCE_INSTANCES, LibrarySchema.SOURCE_TRACKS, LibrarySchema.TRACKS,
            LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES,
        )
    }

    override fun addSource(source: Source) {
        scope.launch {
            sources.upsert(source).onRight { startSync(source) }
        }
    }

    override fun registerFileSource(source: Source.File) = addSource(source)

    /** Stores the source; a folder source whose folder or kind changed syncs again. */
    override fun updateSource(source: Source) {
        scope.launch {
            val before = sources.get(source.id)?.source
            sources.upsert(source).onRight {
                val moved = source is Source.File && (before !is Source.File || before.rootPath != source.rootPath || before.type != source.type)
                if (moved) startSync(source)
            }
        }
    }

    override fun importFile(source: Source, path: String) = launch(source, null) { services.importFile(source, path, it) }

    override fun startSpotifyCsvSync(source: Source, path: String) = importFile(source, path)

    override fun syncTag(tag: Tag) = launch(tag.source.source, tag.source, waitsFor = reviewed(tag.source.source)) { services.syncTag(tag, it) }

    /**
     * Writes the user's review of [source]'s last sync: the ignores to keep and to drop, and the
     * changes that the user undid in the library's lists (a track added to a list, in Tangle or by
     * the sync from the source, leaves it; a removed one comes back). Undoing a move needs the
     * platform's own writer, which no SyncService has yet: moves stay as they are.
     */
    private suspend fun applyDecisions(source: Source, decisions: SyncSnapshotView.Decisions): SyncResult {
        val shown = reviews?.ignoredChangesFor(source.type).orEmpty().filter { it.id in decisions.stopIgnoringIds }
        reviews?.ignore(decisions.newlyIgnored)
        reviews?.undo(decisions.stopIgnoringIds)
        // The changes ignored, now or before, don't sync either: the library's lists go back as undone ones do.
        val ignored = decisions.playlists.flatMap { list ->
            list.tracks.flatMap { track ->
                track.changeSides.mapNotNull { side -> track.changeIdentity(list.localPlaylistId, side) }
                    .filter { change -> change.side in track.holds || decisions.newlyIgnored.any { it.matches(source.type, change) } }
            }
        }
        // The sync put the ignored changes back already: one shown again here and kept goes through now, as the undo of its opposite.
        val kept = decisions.playlists.flatMap { list -> list.tracks.flatMap { track -> track.changeSides.mapNotNull { side -> track.changeIdentity(list.localPlaylistId, side) } } }
            .filter { change -> change.kind != SyncChangeKind.Move && change !in decisions.undoneChanges && change !in ignored && shown.any { it.matches(source.type, change) } }
            .map { it.copy(kind = if (it.kind == SyncChangeKind.Add) SyncChangeKind.Remove else SyncChangeKind.Add) }
        val undone = (decisions.undoneChanges + ignored).filter { it.kind != SyncChangeKind.Move } + kept
        val changed = HashSet<Long>()
        val repository = tagRepository
        if (undone.isNotEmpty() && repository != null) {
            val lists = repository.getAllTagsForSource(source).getOrNull().orEmpty().associateBy { TagKeys.keyOf(it) }
            for (decision in undone) {
                val list = lists[decision.listKey] ?: continue
                val trackId = decision.trackKey.toLongOrNull() ?: continue
                val written = when (decision.kind) {
                    SyncChangeKind.Add -> repository.removeTagFromTracks(listOf(trackId), list)
                    else -> repository.addTagToTrack(trackId, null, list)
                }
                if (written.isRight()) changed += trackId
            }
        }
        heldRemovals.remove(source.id)?.let { writer.removeHeld(source, it) }
        flushed.tryEmit(source)
        return SyncResult(updatedTrackIds = changed)
    }

    private fun launch(source: Source, tag: TagSource?, waitsFor: (SyncResult) -> Boolean = { false }, work: suspend (SyncProgress) -> SyncResult) {
        val run = Run(source, tag)
        synchronized(runs) {
            // A run not started yet counts too: its job is still new, not active.
            if (runs[source.id]?.job?.isCompleted == false) {
                events.tryEmit(source)
                return
            }
            run.job = scope.launch(start = CoroutineStart.LAZY) { execute(run, waitsFor, work) }
            runs[source.id] = run
        }
        setState(run, SyncState.QueuedState(source))
        run.job.start()
    }

    private suspend fun execute(run: Run, waitsFor: (SyncResult) -> Boolean, work: suspend (SyncProgress) -> SyncResult) {
        val source = run.source
        var done = 0
        var total: Int? = null
        try {
            slots.withPermit {
                val title = "Syncing ${source.displayName}"
                setState(run, SyncState.Completed(source, title = title, message = "Starting"))
                val combined = hasCombinedLists(source)
                if (combined) combinedSources.update { it + source }
                val result = try {
                    work { message, d, t ->
                        done = d
                        total = t
                        setState(run, SyncState.Completed(source, title = title, message = message, done = d, total = t))
                    }
                } finally {
                    if (combined) combinedSources.update { it - source }
                }
                withContext(Dispatchers.IO) {
                    val dao = database.sourceInstanceDao
                    val tracks = database.queryLong("SELECT COUNT(*) FROM source_tracks WHERE source_id = ?", source.id).toInt()
                    val lists = database.queryLong("SELECT COUNT(*) FROM tags WHERE source_id = ?", source.id).toInt()
                    dao.findById(source.id)?.let { dao.update(it.copy(lastSyncedAt = clock(), importedTracks = tracks, importedPlaylists = lists)) }
                }
                syncedTracks.value = result.updatedTrackIds.mapTo(HashSet()) { it.toString() }
                addedTracks.value = result.addedTrackIds.mapTo(HashSet()) { it.toString() }
                val waits = waitsFor(result)
                if (!waits) heldRemovals[source.id] = result.heldRemovals
                // The changes ignored for the source's kind go back at once as a review puts them back, whether or not a review waits; with none to wait for, the rest that left a list goes, else once the review is applied.
                if (result.playlists.isNotEmpty()) applyDecisions(source, SyncSnapshotView.Decisions(result.playlists.map { withHolds(source, it) }))
                if (waits) heldRemovals[source.id] = result.heldRemovals
                finish(
                    run,
                    if (waits) {
                        SyncState.CancelledState(source, summary = reviewSummary(result), playlists = result.playlists.map { withHolds(source, it) })
                    } else {
                        SyncState.CompletedState(source, result = result)
                    },
                )
            }
        } catch (e: CancellationException) {
            finish(run, SyncState.CompletedState(source, message = SyncStateHelper.STOPPED_MESSAGE))
            throw e
        } catch (e: SourceDisconnectedException) {
            finish(run, SyncState.PausedState.DisconnectedState(source, title = "Reconnect ${source.displayName}", message = e.message, error = e.toString()))
        } catch (e: Exception) {
            val message = e.message ?: "Couldn\u2019t sync with ${source.displayName}."
            finish(
                run,
                if (done > 0) {
                    SyncState.FailedState(source, message = message, error = e.toString(), done = done, total = total ?: done)
                } else {
                    SyncState.PausedState.ConfirmationState(source, title = "Sync failed", message = message, error = e.toString())
                },
            )
        } finally {
            synchronized(runs) { if (runs[source.id] === run) runs.remove(source.id) }
        }
    }

    private suspend fun hasCombinedLists(source: Source): Boolean =
        tagRepository?.getAllTagsForSource(source)?.getOrNull()?.any { it.linkGroupId != null } == true

    /** The list's changes that the user ignores for [source]'s kind are held back: the review shows them as ignored. */
    private fun withHolds(source: Source, list: PlaylistChange): PlaylistChange {
        val ignores = reviews?.ignoredChangesFor(source.type).orEmpty()
        return list.copy(
            tracks = list.tracks.map { track ->
                val held = track.changeSides.filter { side ->
                    track.changeIdentity(list.localPlaylistId, side)?.let { change -> ignores.any { it.matches(source.type, change) } } == true
                }
                track.copy(holds = held.associateWith { HoldReason.Ignored })
            },
        )
    }

    /** What a sync waiting for review changed, in a line. */
    private fun reviewSummary(result: SyncResult): String = listOfNotNull(
        "${result.addedTrackIds.size} added".takeIf { result.addedTrackIds.isNotEmpty() },
        "${result.updatedTrackIds.size} updated".takeIf { result.updatedTrackIds.isNotEmpty() },
        "${result.removed} removed".takeIf { result.removed > 0 },
        "${result.playlists.size} lists changed".takeIf { result.playlists.isNotEmpty() },
    ).joinToString(", ")

    /** Sets the run's last state and lets the source sync again at once; a failure also goes to [failureBus]. */
    private fun finish(run: Run, state: SyncState) {
        synchronized(runs) {
            setState(run, state)
            if (runs[run.source.id] === run) runs.remove(run.source.id)
        }
        if (state is SyncState.FailedState || state is SyncState.PausedState) failures.tryEmit(state)
    }

    /** Sets the state of the run's source (and list), unless a newer run of the source took over. */
    private fun setState(run: Run, state: SyncState) {
        synchronized(runs) {
            val current = runs[run.source.id]
            if (current != null && current !== run) return
            stateMap.update { all -> all.filterKeys { it.id != run.source.id } + (run.source to state) }
            run.tag?.let { tag -> tagStates.update { it + (tag to state) } }
        }
    }
}
