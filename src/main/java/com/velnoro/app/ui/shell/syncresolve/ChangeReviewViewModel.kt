package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.ReviewChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.ReviewPlan
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.domain.sync.review.SyncPermissions
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The context bar and Sync & resolve open the change review under this name (OpenChangeReviewReference). */
typealias ChangeReviewOpener = ChangeReviewViewModel

/**
 * The change review (ChangeReviewDialog): for each source of a request, the lists that its last
 * sync reported as changed ([ReviewRepository.reviewChanges]), one tab a source. Each decision on
 * a row (ignore, show again, undo a track or a list) is kept at once in [overlayFlow] over the
 * source's reported changes and saved ([SaveReviewAction]): an ignore goes to the stored ignored
 * differences. Sync hands each source's plan (the undone changes) to the sync that applies it
 * ([ApplyToEntries]), then reports the sources to the opener's caller.
 */
class ChangeReviewViewModel(
    val reviewRepository: ReviewRepository,
    pushFlushedSignal: Flow<Source>,
    failureBus: Flow<SyncState>,
    private val scope: CoroutineScope,
    private val isSourceSupported: (Source) -> Boolean = { true },
    private val featureFlags: FeatureFlags? = null,
) {
    val uiStateFlow = MutableStateFlow(ChangeReviewUiState())
    val uiState: StateFlow<ChangeReviewUiState> = uiStateFlow.asStateFlow()
    val overlayFlow = MutableStateFlow(ChangeReviewOverlay())

    /** Each requested source's changes as its sync reported them, in the request's order. */
    private val baselines = MutableStateFlow<Map<Source, List<PlaylistChange>>>(emptyMap())
    private var requested: List<Source> = emptyList()
    private var onDone: (List<Source>) -> Unit = {}

    init {
        // Once a source's review is written to the library, its changes are gone from the review.
        scope.launch { pushFlushedSignal.collect { source -> if (source in requested) reloadSource(source) } }
        scope.launch {
            failureBus.collect { state ->
                if (state.source in requested) uiStateFlow.update { it.copy(isUpdating = false, message = "Couldn\u2019t sync ${state.source.displayName}.") }
            }
        }
    }

    fun open(request: ChangeReviewRequest, onDone: (List<Source>) -> Unit) {
        this.onDone = onDone
        requested = request.sources.orEmpty()
        overlayFlow.value = ChangeReviewOverlay()
        baselines.value = emptyMap()
        uiStateFlow.value = ChangeReviewUiState(request = request, selectedSource = requested.firstOrNull())
        scope.launch {
            requested.forEachIndexed { index, source ->
                reviewRepository.reviewChanges(source).collect(ReviewItemCollector(mutableListOf(), addToTargets = true, this@ChangeReviewViewModel, source, index))
            }
            uiStateFlow.update { it.copy(review = it.review.copy(isLoading = false)) }
            publish()
        }
    }

    /** Adds a reported change to [source]'s review; [mirror] shows it at once. */
    fun addChange(source: Source, change: ReviewChange, index: Int, mirror: Boolean) {
        baselines.update { all -> all + (source to all[source].orEmpty() + change) }
        if (mirror) publish()
    }

    /** Reads [source]'s reported changes again, with the ignores stored since holding theirs back. */
    suspend fun reloadSource(source: Source) {
        val items = mutableListOf<ReviewChange>()
        reviewRepository.reviewChanges(source).collect(ReviewItemCollector(items, addToTargets = false, this, source, requested.indexOf(source)))
        val ignores = reviewRepository.ignoredChangesFor(source.type)
        baselines.update { all ->
            all + (source to items.map { list ->
                list.copy(tracks = list.tracks.map { track ->
                    val held = track.changeSides.filter { side ->
                        track.changeIdentity(list.localPlaylistId, side)?.let { change -> ignores.any { it.matches(source.type, change) } } == true
                    }
                    track.copy(holds = track.holds.filterValues { it != HoldReason.Ignored } + held.associateWith { HoldReason.Ignored })
                })
            })
        }
        publish()
    }

    /** Shows [source]'s review again; the lists of [activeTagIds] stay open, the others too unless [trackLists] closes them. */
    fun refreshSourceItems(source: Source, trackLists: Boolean, activeTagIds: Set<String>) {
        val open = shown(source).filter { it.tagId in activeTagIds }.map { it.localPlaylistId }
        uiStateFlow.update { state ->
            val kept = if (trackLists) emptySet() else state.review.expandedPlaylistIds
            state.copy(review = state.review.copy(expandedPlaylistIds = kept + open))
        }
        publish()
    }

    fun selectSource(source: Source) {
        uiStateFlow.update { it.copy(selectedSource = source, undoConfirmation = null, review = it.review.copy(expandedPlaylistIds = emptySet())) }
        publish()
    }

    fun selectFilter(filter: TrackViewFilter) = uiStateFlow.update { it.copy(review = it.review.copy(selectedFilter = filter)) }

    fun togglePlaylistExpanded(id: String) = uiStateFlow.update { state ->
        val open = state.review.expandedPlaylistIds
        state.copy(review = state.review.copy(expandedPlaylistIds = if (id in open) open - id else open + id))
    }

    fun isFlagEnabled(key: String): Boolean = featureFlags?.flags?.value?.get(key) == true

    /** Undoes [track]'s change: asks first when [tryToOpen] (the review's hints), else at once. */
    fun previewUndo(playlist: PlaylistChange, track: TrackChange, tryToOpen: Boolean) {
        val source = uiStateFlow.value.selectedSource ?: return
        if (!tryToOpen) return requestUndo(playlist, track)
        val changes = SyncReviewRules.resolveUnheldChanges(track, playlist.localPlaylistId)
        val confirmation = SyncReviewRules.buildChangeDialog(
            SyncReviewMode.Local, playlist, track, changes, source.type, source.displayName, SyncPermissions(true), System.currentTimeMillis(),
        )
        uiStateFlow.update { it.copy(undoConfirmation = confirmation) }
    }

    fun requestUndo(playlist: PlaylistChange, track: TrackChange) =
        record(ResolveAction.UndoTrack(playlist.tagId, track.sourceKey), "Couldn\u2019t undo the change") { null }

    fun confirmUndo(dontShowAgain: Boolean = false) {
        val confirmation = uiStateFlow.value.undoConfirmation ?: return
        uiStateFlow.update { it.copy(undoConfirmation = null) }
        val rowKey = confirmation.keys.firstOrNull()?.trackKey ?: return
        record(ResolveAction.UndoTrack(confirmation.tagIdAtSource, rowKey), "Couldn\u2019t undo the change") {
            if (dontShowAgain) reviewRepository.ignore(confirmation.ignoreEntries)
            null
        }
    }

    fun dismissUndo() = uiStateFlow.update { it.copy(undoConfirmation = null) }

    fun requestUndoList(playlist: PlaylistChange) =
        record(ResolveAction.UndoList(playlist.tagId), "Couldn\u2019t undo the list\u2019s change") { null }

    /** Keeps [track]'s change out of this and later syncs of the source's kind. */
    fun ignore(playlist: PlaylistChange, track: TrackChange) {
        val source = uiStateFlow.value.selectedSource ?: return
        val changes = SyncReviewRules.resolveUnheldChanges(track, playlist.localPlaylistId)
        val ignores = SyncReviewRules.ignoredChangesFor(track, playlist, source.type, changes, System.currentTimeMillis())
        record(ResolveAction.Ignore(playlist.tagId, track.sourceKey), "Couldn\u2019t ignore the change") {
            reviewRepository.ignore(ignores)
            null
        }
    }

    /** Brings [track]'s change back: its undo in this review is dropped and its stored ignores too. */
    fun stopIgnoring(playlist: PlaylistChange, track: TrackChange) {
        val source = uiStateFlow.value.selectedSource ?: return
        val undoneHere = overlayFlow.value.entries.filter { entry ->
            entry.source == source && entry.action is ResolveAction.UndoTrack &&
                entry.action.tagIdAtSource == playlist.tagId && entry.action.rowKey == track.sourceKey
        }.mapTo(HashSet()) { it.id }
        overlayFlow.update { it.removeEntries(undoneHere) }
        val identities = track.changeSides.mapNotNull { track.changeIdentity(playlist.localPlaylistId, it) }
        val ids = reviewRepository.ignoredChangesFor(source.type).filter { hold -> identities.any { hold.matches(source.type, it) } }.map { it.id }
        record(ResolveAction.ShowAgain(playlist.tagId, track.sourceKey), "Couldn\u2019t show the change again") {
            reviewRepository.undo(ids)
            null
        }
    }

    /** Applies each syncing source's plan, then closes and reports the sources. */
    fun sync() {
        val state = uiStateFlow.value
        val sources = state.syncingSources.ifEmpty { listOfNotNull(state.selectedSource) }
        val plans = sources.associateWith(::planFor)
        uiStateFlow.update { it.copy(isUpdating = true) }
        scope.launch {
            ApplyToEntries(plans, onDone, sources, this@ChangeReviewViewModel).runSuspend(this)
            close()
        }
    }

    fun close() {
        uiStateFlow.value = ChangeReviewUiState()
        overlayFlow.value = ChangeReviewOverlay()
        requested = emptyList()
    }

    /** The changes of [source] that its plan undoes: the tracks and lists undone in this review. */
    private fun planFor(source: Source): ReviewPlan {
        val lists = baselines.value[source].orEmpty()
        val undone = overlayFlow.value.entries.filter { it.source == source }.flatMap { entry ->
            val list = lists.firstOrNull { it.tagId == entry.action.tagIdAtSource } ?: return@flatMap emptyList<ReviewDecision>()
            when (val action = entry.action) {
                is ResolveAction.UndoTrack -> list.tracks.filter { it.sourceKey == action.rowKey }
                    .flatMap { SyncReviewRules.resolveUnheldChanges(it, list.localPlaylistId) }
                // A list made or removed in Tangle is undone as a whole: a decision without a track.
                is ResolveAction.UndoList -> listOfNotNull(
                    when (list.status) {
                        PlaylistChangeStatus.Created, PlaylistChangeStatus.Added -> SyncChangeKind.Add
                        PlaylistChangeStatus.Removed -> SyncChangeKind.Remove
                        else -> null
                    }?.let { ReviewDecision(list.localPlaylistId, "", SyncChangeSide.Tangle, it) },
                )
                else -> emptyList()
            }
        }
        return ReviewPlan(playlists = shown(source), undoneChanges = undone.toSet())
    }

    /** Keeps [action] in the overlay at once and saves it with [block]; a failure takes it back, with [label]. */
    private fun record(action: ResolveAction, label: String, block: suspend () -> String?) {
        val source = uiStateFlow.value.selectedSource ?: return
        val id = Ref.LongRef()
        overlayFlow.update { overlay -> id.element = overlay.nextId; overlay.withEntry(source, action) }
        publish()
        scope.launch { SaveReviewAction(block, label, this@ChangeReviewViewModel, source, action, id).runSuspend(this) }
    }

    private fun shown(source: Source): List<PlaylistChange> =
        overlayFlow.value.applyActions(source, baselines.value[source].orEmpty())

    /** The tabs (the sources with changes) and the selected source's lists, with the user's decisions over them. */
    private fun publish() {
        val reported = baselines.value
        uiStateFlow.update { state ->
            if (!state.hasRequest) return@update state
            val tabs = requested.filter { reported[it].orEmpty().isNotEmpty() }.map { source ->
                ChangeReviewSourceTab(
                    source,
                    // A list made, renamed or removed in Tangle counts as one change, as each track's does.
                    shown(source).sumOf { list -> list.tracks.count(MergeRules::needsReview) + if (list.status == PlaylistChangeStatus.Unchanged) 0 else 1 },
                    isSourceSupported(source),
                )
            }
            val selected = state.selectedSource?.takeIf { it in requested } ?: tabs.firstOrNull()?.source
            val lists = selected?.let(::shown).orEmpty()
            state.copy(
                tabs = tabs,
                selectedSource = selected,
                selectedSyncsHere = selected?.let(isSourceSupported) ?: false,
                allDone = !state.review.isLoading && lists.none(MergeRules::isMergeable),
                isSaving = overlayFlow.value.entries.any { !it.saved },
                review = state.review.copy(
                    playlists = lists,
                    sourceDisplayName = selected?.displayName.orEmpty(),
                    canConfirm = true,
                ),
            )
        }
    }
}
