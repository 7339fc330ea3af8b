/*
 * Holds the state of a sync merge review dialog in one MutableStateFlow of immutable
 * MergeDialogUiState values. setSnapshot loads the playlist changes and merge report, then user
 * actions (filtering, expanding, resolving conflicts, undoing, ignoring, keeping, stopping
 * ignores) each replace that state through update. The decisions gathered there are read back
 * through syncSnapshot. requestUndo, ignoreChange and stopIgnoring do nothing until setSnapshot
 * has stored a source type. Confirmation stays blocked while any conflict is unresolved.
 */
package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.combine.CombineRepository
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.folders.LibraryFolderResolver
import com.velnoro.p3.domain.sync.SyncSnapshotView
import com.velnoro.p3.domain.sync.hasPlatformId
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.MergeCounter
import com.velnoro.p3.domain.sync.merge.MergeReport
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.ReviewStore
import com.velnoro.app.ui.shell.syncresolve.SyncReviewRules
import com.velnoro.app.ui.shell.syncresolve.SyncReviewMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock

class SyncMergeViewModel(
    private val preferences: PreferencesRepository,
    private val analytics: AnalyticsTracker,
    private val changeCombiner: CombineRepository,
    private val reviewPolicy: ReviewStore,
) {
    private val mutableState = MutableStateFlow(MergeDialogUiState())
    val state: StateFlow<MergeDialogUiState> = mutableState.asStateFlow()
    /**
     * Stays null until setSnapshot runs, so every method that reads it returns early before then.
     */
    private var sourceType: SourceType? = null
    private var source: Source? = null
    private val ignoredSyncChanges = SyncMergeHelper()
    /**
     * The lambda reads sourceType when the reporter calls it, so the reporter sees the value from
     * the latest setSnapshot and not the null present at construction.
     */
    private val sourceMetadataStore = SourceMetadataReporter { sourceType }

    /**
     * Reads the stored preference once, synchronously, so the first emitted state already reflects
     * it.
     */
    init {
        mutableState.update { state ->
            state.copy(mergeDialogEnabled = preferences.isMergeDialogEnabled())
        }
    }

    fun setSnapshot(
        changes: List<PlaylistChange>,
        report: MergeReport,
        sourceType: SourceType,
        sourceId: Long,
        source: Source?,
    ) {
        val playlists = changes
        this.sourceType = sourceType
        this.source = source
        // Counted on the incoming changes; canConfirm below is true only when this is zero.
        val unresolved = ignoredSyncChanges.countUnresolved(playlists)
        // Track ids of snapshot items that have no platform id yet
        val unplatformedIds = mutableListOf<Long>()
        // Skips playlists without a snapshot, items that already have a platform id, and items
        // whose trackId is null.
        for (playlist in playlists) {
            val snapshot = playlist.snapshot ?: continue
            for (item in snapshot.items) {
                if (item.hasPlatformId) continue
                val id = item.trackId ?: continue
                unplatformedIds.add(id)
            }
        }
        // Duplicates are dropped so a track that appears in several playlists is counted once; for
        // example, ids [5, 5, 7] are sent as [5, 7].
        val combine =
            changeCombiner.countTrackMatches(
                sourceId,
                unplatformedIds.distinct(),
            )
        // trackMatching is set only when there are tracks and at least one is matched, partially
        // matched or ambiguous. For example, totalCount 4 with counts 0, 0 and 0 gives null.
        mutableState.update { state ->
            state.copy(
                isLoading = false,
                summary = report,
                playlists = playlists,
                unresolvedConflicts = unresolved,
                canConfirm = unresolved == 0,
                sourceDisplayName = report.sourceDisplayName,
                trackMatching =
                    if (combine.totalCount > 0 &&
                        combine.matchedCount + combine.partialMatchCount + combine.ambiguousMatchCount > 0
                    ) {
                        SyncReviewTrackMatching(
                            report.sourceDisplayName,
                            combine.matchedCount,
                            combine.partialMatchCount,
                            combine.ambiguousMatchCount,
                        )
                    } else {
                        null
                    },
                missingListCount = MergeCounter.countMissingLists(playlists),
            )
        }
    }

    fun selectFilter(filter: TrackViewFilter) {
        mutableState.update { it.copy(selectedFilter = filter) }
    }

    /**
     * Toggles the given key in the expanded set through the helper, inside the update so
     * concurrent toggles see the latest set.
     */
    fun togglePlaylistExpanded(query: String) {
        mutableState.update { state ->
            state.copy(expandedPlaylistIds = ignoredSyncChanges.toggleSelection(state.expandedPlaylistIds, query))
        }
    }

    /**
     * The resolution is applied and the unresolved count recomputed in one update, so playlists,
     * unresolvedConflicts and canConfirm never disagree.
     */
    fun resolveConflict(sourceKey: String, resolution: ConflictResolution) {
        mutableState.update { state ->
            val updated = ignoredSyncChanges.assignSourceType(state.playlists, sourceKey, resolution)
            val unresolved = ignoredSyncChanges.countUnresolved(updated)
            state.copy(
                playlists = updated,
                unresolvedConflicts = unresolved,
                canConfirm = unresolved == 0,
            )
        }
    }

    /**
     * Stores a confirmation dialog without undoing anything; confirmUndo applies it. Returns
     * silently when no snapshot has been set or the track has no active changes for this playlist.
     */
    fun requestUndo(playlist: PlaylistChange, track: TrackChange) {
        val currentSourceType = sourceType ?: return
        val activeChanges = SyncReviewRules.collectActiveChanges(track, playlist.localPlaylistId)
        if (activeChanges.isEmpty()) return

        val confirmation = SyncReviewRules.buildChangeDialog(
            mode = SyncReviewMode.Sync,
            playlist = playlist,
            track = track,
            changes = activeChanges,
            sourceType = currentSourceType,
            sourceDisplayName = mutableState.value.sourceDisplayName,
            permissions = SyncReviewRules.permissionsFor(
                playlist,
                // Without a known source, editing is allowed
                canEditSourcePlaylists = source?.let(LibraryFolderResolver::canEditPlaylists) ?: true,
            ),
            createdAtMs = Clock.System.now().toEpochMilliseconds(),
        )
        // Overwrites any pending confirmation, so only the most recent request can be confirmed.
        mutableState.update { it.copy(undoConfirmation = confirmation) }
    }

    fun dismissUndo() {
        mutableState.update { it.copy(undoConfirmation = null) }
    }

    /**
     * Does nothing when no confirmation is pending. With restoreEntries false, only the keys are
     * marked undone and no ignore entries are added. distinctBy keeps the first entry seen for
     * each id, so entries already present take precedence.
     */
    fun confirmUndo(restoreEntries: Boolean) {
        mutableState.update { state ->
            val confirmation = state.undoConfirmation ?: return@update state
            val keys = confirmation.keys
            val entries = if (restoreEntries) confirmation.ignoreEntries else emptyList()
            state.copy(
                undoneChanges = state.undoneChanges + keys,
                newlyIgnored = (state.newlyIgnored + entries).distinctBy { it.id },
                undoConfirmation = null,
            )
        }
    }

    /**
     * Builds ignore entries for the track's unheld changes, stamped with the current time, and
     * merges them into newlyIgnored.
     */
    fun ignoreChange(playlist: PlaylistChange, track: TrackChange) {
        val currentSourceType = sourceType ?: return
        val changes =
            SyncReviewRules.resolveUnheldChanges(
                track = track,
                localPlaylistId = playlist.localPlaylistId,
            )
        val ignored =
            SyncReviewRules.ignoredChangesFor(
                track = track,
                playlist = playlist,
                sourceType = currentSourceType,
                changes = changes,
                ignoredAtMs = Clock.System.now().toEpochMilliseconds(),
            )
        // An empty result leaves the state untouched instead of emitting an identical copy.
        if (ignored.isEmpty()) return
        mutableState.update { state ->
            state.copy(
                newlyIgnored = (state.newlyIgnored + ignored).distinctBy { it.id },
            )
        }
    }

    /**
     * Reverses both an undo and a new ignore for the track's active sides. It needs no stored
     * source type, because each ignore entry is matched against its own sourceType.
     */
    fun keepChange(
        playlist: PlaylistChange,
        track: TrackChange,
    ) {
        val sideChanges =
            SyncReviewRules.collectActiveChanges(
                track = track,
                localPlaylistId = playlist.localPlaylistId,
            ).toSet()
        mutableState.update { state ->
            state.copy(
                undoneChanges = state.undoneChanges - sideChanges,
                newlyIgnored = state.newlyIgnored.filterNot { ignoredChange ->
                    sideChanges.any { side ->
                        ignoredChange.matches(ignoredChange.sourceType, side)
                    }
                },
            )
        }
    }

    fun stopIgnoring(
        playlist: PlaylistChange,
        track: TrackChange,
    ) {
        val currentSourceType = sourceType ?: return
        // Sides for which changeIdentity returns null are dropped and cannot match any stored
        // ignore.
        val identities =
            track.changeSides.mapNotNull {
                track.changeIdentity(playlist.localPlaylistId, it)
            }
        // Stored ignores that cover any side of this track change
        val matchingHoldIds =
            reviewPolicy.ignoredChangesFor(currentSourceType)
                .filter { hold -> identities.any { hold.matches(currentSourceType, it) } }
                .map { it.id }
                .toSet()
        // Only the Ignored holds of the matching track in the matching playlist are removed; other
        // hold reasons and other tracks stay as they were.
        mutableState.update { state ->
            state.copy(
                stopIgnoringIds = state.stopIgnoringIds + matchingHoldIds,
                playlists =
                    state.playlists.map { candidate ->
                        if (candidate.localPlaylistId != playlist.localPlaylistId) return@map candidate
                        candidate.copy(
                            tracks =
                                candidate.tracks.map { candidateTrack ->
                                    if (candidateTrack.trackKey != track.trackKey) return@map candidateTrack
                                    candidateTrack.copy(
                                        holds =
                                            candidateTrack
                                                .holds
                                                .filterValues { it != HoldReason.Ignored },
                                    )
                                },
                        )
                    },
            )
        }
    }

    /**
     * Rebuilt from the current state on each access, so it reflects every decision made up to that
     * moment.
     */
    val syncSnapshot: SyncSnapshotView.Decisions get() {
        val dialogState = mutableState.value
        return SyncSnapshotView.Decisions(
            playlists = dialogState.playlists,
            undoneChanges = dialogState.undoneChanges,
            newlyIgnored = dialogState.newlyIgnored,
            stopIgnoringIds = dialogState.stopIgnoringIds,
        )
    }

    /**
     * Persists the preference first, then updates the dialog state, then logs the change with the
     * new value.
     */
    fun setMergeDialogEnabled(enabled: Boolean) {
        preferences.setMergeDialogEnabled(enabled)
        mutableState.update { it.copy(mergeDialogEnabled = enabled) }
        analytics.logEvent("settings.merge_dialog_changed", mapOf("enabled" to enabled))
    }

    /**
     * A no-op while conflicts remain unresolved, so isConfirming can only become true when
     * canConfirm is true.
     */
    fun markReviewed() {
        if (!mutableState.value.canConfirm) return
        mutableState.update { it.copy(isConfirming = true) }
    }

    /**
     * Resets the confirming flag unconditionally, whether or not markReviewed set it.
     */
    fun clearReview() {
        mutableState.update { it.copy(isConfirming = false) }
    }

    /**
     * Hands the key and metadata to the reporter's plain reporting call.
     */
    fun openPlaylistOnPlatform(sourceKey: String, metadata: List<Metadata>) {
        sourceMetadataStore.reportMetadata(sourceKey, metadata)
    }

    /**
     * Same as for playlists, but uses the reporter's call that fills in defaults.
     */
    fun openTrackOnPlatform(sourceKey: String, metadata: List<Metadata>) {
        sourceMetadataStore.reportMetadataWithDefaults(sourceKey, metadata)
    }
}
