/*
 * Builds the card list shown above the library for whichever sidebar selection is active,
 * publishing each result through one state flow. loadSelection picks a branch from the selection
 * key: the all-sources key gets per-source sync cards from the sidebar snapshot, a single source
 * gets up to ten of its tags, and a linked-list or source-child key gets the tags sharing a link
 * group. Tag cards come from tagTracksFlow and are joined with combine, so the collection keeps
 * updating state until the next loadSelection cancels it. Calls are expected on one thread, since
 * loadJob and currentSourceKey are read and written without locking.
 */
package com.velnoro.app.ui.shell.library

import arrow.core.Either
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.ui.components.tagdetails.TagLinkChecks
import com.velnoro.app.ui.screens.tracks.ContextPendingChanges
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver.parseLinkedListKey
import com.velnoro.p3.ui.tags.combinedListsLabel
import com.velnoro.p3.ui.tags.isPlaylistOrTag
import com.velnoro.p3.ui.designsystem.components.TangleCardAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Holds application state for the library top-cards tier.
 *
 * This holder listens to selection changes and repository flows, then
 * produces [LibraryTopCardsState] snapshots for the UI.
 *
 * Repository flows are collected in a job that is cancelled when the
 * selection changes.
 */
public class LibraryTopCardsStateHolder(
    private val repository: TagRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Single source of truth: every branch of loadSelection writes here, either by direct
     * assignment or by collecting a combined flow into it.
     */
    private val mutableState: MutableStateFlow<LibraryTopCardsState> =
        MutableStateFlow(LibraryTopCardsState())

    /**
     * Observable state for the library top-cards tier.
     */
    public val state: StateFlow<LibraryTopCardsState> = mutableState.asStateFlow()

    /**
     * The running collection for the current selection; replaced on every loadSelection call.
     */
    private var loadJob: Job? = null
    /**
     * Remembers the last selection so the state is reset only when the key actually changes.
     */
    private var currentSourceKey: String? = null

    /**
     * Load selection-specific cards, collecting tag progress flows.
     *
     * The collection is cancelled whenever a new selection arrives.
     *
     * For the "all sources" selection, cards are built from the source pending
     * items of the sidebar state.
     */
    fun loadSelection(
        selectionKey: String,
        sidebarState: SidebarState,
        rawSources: List<SourceInfo>,
        pendingChanges: ContextPendingChanges,
        rawTags: List<Tag>,
    ) {
        // Cancelling first ensures a stale, still-collecting tag flow cannot overwrite the state
        // produced for the new selection.
        loadJob?.cancel()
        // Reloading the same key keeps the old cards on screen until fresh ones arrive; a
        // different key clears them immediately so cards from another selection never show.
        if (selectionKey != currentSourceKey) {
            currentSourceKey = selectionKey
            mutableState.value = LibraryTopCardsState()
        }
        loadJob =
            scope.launch {
                when {
                    // This branch is a one-shot snapshot: it reads the arguments once and does not
                    // observe later sidebar or pending-change updates.
                    selectionKey == "source:all" ->
                        mutableState.value =
                            LibraryTopCardsState(
                                title = null,
                                cards = sidebarPendingCardsState(sidebarState, rawSources, pendingChanges, rawTags),
                            ).normalizeTopCards()
                    // Plain source selections, except the Files source, show that source's tags;
                    // Files falls through to the else branch.
                    selectionKey.startsWith("source:") &&
                        selectionKey.removePrefix("source:") != "Files" -> {
                        val sourceKey = selectionKey.removePrefix("source:")
                        val sourceTags =
                            rawTags
                                .filter {
                                    // Only tags that accept tracks, are playlists or tags, and
                                    // belong to this source qualify; take(10) caps how many
                                    // repository flows get combined.
                                    it.capabilities.canAddTracks &&
                                        it.isPlaylistOrTag() &&
                                        SourceKeys.keyOf(it.source.source) == sourceKey
                                }
                                .take(10)
                        // combine over an empty list would never emit, so the empty case is
                        // cleared explicitly.
                        if (sourceTags.isEmpty()) {
                            mutableState.value = LibraryTopCardsState()
                        } else {
                            // combine emits only after every tag flow has produced once, then
                            // re-emits on any change; collect suspends until the job is cancelled.
                            combine(sourceTags.map(::tagTracksFlow)) { cardModels ->
                                LibraryTopCardsState(title = "Recently used", cards = cardModels.toList())
                            }.collect(mutableState)
                        }
                    }
                    else -> {
                        // A non-null result means the key names a link group, matched below
                        // against each tag's linkGroupId string.
                        val linkedListKey = parseLinkedListKey(selectionKey)
                        if (linkedListKey != null) {
                            // Sorting by lowercase name, then tag key, keeps the card order stable
                            // when names tie or differ only in case.
                            val linkedTags = rawTags
                                .filter { it.linkGroupId == linkedListKey.toString() && it.isPlaylistOrTag() }
                                .sortedWith(compareBy<Tag> { it.name.lowercase() }.thenBy { TagKeys.keyOf(it) })

                            // Same empty guard as above, because combine of no flows never emits.
                            if (linkedTags.isEmpty()) {
                                mutableState.value = LibraryTopCardsState()
                            } else {
                                combine(linkedTags.map { tagTracksFlow(it, isLinkedGroupChild = true) }) { cardModels ->
                                    LibraryTopCardsState(
                                        title = combinedListsLabel(linkedTags.size),
                                        cards = cardModels.toList(),
                                    )
                                }.collect(mutableState)
                            }
                        } else if (selectionKey.startsWith("source-child:playlist:") ||
                            selectionKey.startsWith("source-child:tag:")
                        ) {
                            // Only one prefix can match, and removePrefix leaves the string
                            // unchanged otherwise; for example "source-child:tag:abc" yields
                            // "abc".
                            val tagKey = selectionKey
                                .removePrefix("source-child:playlist:")
                                .removePrefix("source-child:tag:")
                            // If no tag has this key, or it has no link group, linkedTags is null
                            // and the checklist ends up empty.
                            val selectedTag = rawTags.firstOrNull { TagKeys.keyOf(it) == tagKey }
                            val linkedTags = selectedTag
                                ?.linkGroupId
                                ?.let { linkGroupId ->
                                    rawTags
                                        .filter { it.linkGroupId == linkGroupId && it.isPlaylistOrTag() }
                                        .sortedWith(
                                            compareBy<Tag> { it.name.lowercase() }
                                                .thenBy { TagKeys.keyOf(it) },
                                        )
                                }
                            // Drops the selected tag itself so only its siblings in the link group
                            // are shown.
                            val checklistTags = linkedTags
                                .orEmpty()
                                .filter { TagKeys.keyOf(it) != selectedTag?.let(TagKeys::keyOf) }

                            if (checklistTags.isEmpty()) {
                                mutableState.value = LibraryTopCardsState()
                            } else {
                                combine(checklistTags.map { tagTracksFlow(it, isLinkedGroupChild = true) }) { cardModels ->
                                    LibraryTopCardsState(
                                        title = combinedListsLabel(checklistTags.size),
                                        cards = cardModels.toList(),
                                    )
                                }.collect(mutableState)
                            }
                        } else {
                            // Any other key, including the Files source, shows no cards.
                            mutableState.value = LibraryTopCardsState()
                        }
                    }
                }
            }
    }

    /**
     * Derive per-source pending cards from the source pending items of the
     * sidebar model. Sources with 0 pending are included and show "No changes".
     * Returns no cards when the sidebar is not in the Ready state.
     *
     * Cards are sorted with pending sources first, then by pending count
     * (descending), newest [SourceInfo.lastSuccessfulSyncAt] (descending),
     * the index of the source's first tag in [rawTags], and finally the title.
     */
    private fun sidebarPendingCardsState(
        sidebarState: SidebarState,
        rawSources: List<SourceInfo>,
        pendingChanges: ContextPendingChanges,
        rawTags: List<Tag>,
    ): List<LibraryTopCardModel> {
        // Any state other than Ready becomes null here, which yields an empty item list and
        // therefore no cards.
        val readyState = sidebarState as? SidebarState.Ready

        val effectivePendingItems =
            readyState?.model?.sections
                ?.flatMap { it.items }
                ?.filterIsInstance<SidebarUiModel.SidebarItem.MetricSourceItem>()
                ?.filter { it.id != "source:all" }
                .orEmpty()
        // True only when the sidebar is Ready but hides pending changes; it overrides every
        // per-source label and tone below.
        val isImportInProgress = readyState != null && !readyState.showPendingChanges

        return effectivePendingItems
            .map { item ->
                val sourceForItem =
                    rawSources.filter { source ->
                        if (item.sourceKey == "Files") {
                            source.source is Source.File
                        } else {
                            SourceKeys.keyOf(source.source) == item.sourceKey
                        }
                    }
                // Totals the pending count over each matching source, so a Files item with several
                // file sources shows their sum.
                val effectiveCount =
                    sourceForItem.sumOf { info ->
                        pendingChanges.sumPendingChanges(rawSources) { it.source == info.source }
                    }
                val newestSyncedAt =
                    sourceForItem.mapNotNull { it.lastSuccessfulSyncAt }.maxOrNull()
                val anySyncingHere = pendingChanges.anySyncing(sourceForItem) { true }
                val anyInterruptedIdle = pendingChanges.anyInterrupted(sourceForItem) { true }
                val anyNeverSyncedHere = pendingChanges.anyUncounted(sourceForItem) { true }
                // Position of this source's first tag in rawTags serves as a usage rank; sources
                // without tags get Int.MAX_VALUE and sort after ranked ones.
                val tagIndex = rawTags.indexOfFirst { SourceKeys.keyOf(it.source.source) == item.sourceKey }
                val usageRank = if (tagIndex >= 0) tagIndex else Int.MAX_VALUE
                val lastSyncedLabel = newestSyncedAt?.let { syncedLabel(it) } ?: "Not synced here"
                // Checks run in priority order: with 3 pending and a sync running, the label is "3
                // changes", not "Syncing…".
                val rightLabel =
                    when {
                        isImportInProgress -> "Importing\u2026"
                        effectiveCount > 0 -> "$effectiveCount changes"
                        anySyncingHere -> "Syncing\u2026"
                        anyInterruptedIdle -> "Interrupted"
                        anyNeverSyncedHere -> "Looking for changes\u2026"
                        else -> "No changes"
                    }
                // No dot while importing or while a source with nothing pending is still syncing
                // or has never synced without interruption. For example, 0 pending, never synced
                // and interrupted gives Warning.
                val dotTone =
                    when {
                        isImportInProgress -> null

                        effectiveCount == 0 && (anySyncingHere || (anyNeverSyncedHere && !anyInterruptedIdle)) ->
                            null

                        effectiveCount > 0 || anyInterruptedIdle -> TangleCardDotTone.Warning
                        else -> TangleCardDotTone.Success
                    }
                val sourceKind = sourceKindFor(item.sourceKey)
                val card =
                    LibraryTopCardModel(
                        id = item.id,
                        appearance = TangleCardAppearance.Source,
                        title = item.title,
                        secondary = lastSyncedLabel,
                        counter = rightLabel,
                        source = sourceKind,
                        dotTone = dotTone,
                    )
                // Pending is forced to 0 during an import so that counts still being gathered do
                // not lift sources to the top.
                SourceCardSortModel(
                    card = card,
                    pending = if (isImportInProgress) 0 else effectiveCount,
                    updatedAt = newestSyncedAt,
                    usageRank = usageRank,
                )
            }
            .sortedWith(
                compareByDescending<SourceCardSortModel> { it.pending > 0 }
                    .thenByDescending { it.pending }
                    .thenByDescending { it.updatedAt }
                    .thenBy { it.usageRank }
                    .thenBy { it.card.title.lowercase() },
            )
            .map { it.card }
    }

    /**
     * Maps one tag's track list to a card, re-emitting each time the repository's track flow
     * changes.
     */
    private fun tagTracksFlow(
        tag: Tag,
        isLinkedGroupChild: Boolean = false,
    ): Flow<LibraryTopCardModel> {
        val tracksFlow =
            repository.getAllTracksByTag(tag)

        // linkedIndex counts the tracks that pass TagLinkChecks.hasLinkedTracks for this tag.
        return tracksFlow.map { tracks ->
            val position = tracks.count { track ->
                TagLinkChecks.hasLinkedTracks(track, tag)
            }
            // Ordered tags trigger a library-state load on every track emission; unordered tags
            // skip it.
            val libraryState =
                if (tag.capabilities.hasOrder) {
                    repository.loadLibraryState(tag)
                } else {
                    null
                }
            // A Right result supplies the count; for a Left, or an unordered tag, the count falls
            // back to the number of tracks emitted.
            if (libraryState is Either.Right) {
                tag.toTangleCardModel(
                    linkedCount = libraryState.value.trackCount.toInt(),
                    linkedIndex = position,
                    hasLinkGroup = isLinkedGroupChild,
                )
            } else {
                tag.toTangleCardModel(
                    linkedCount = tracks.size,
                    linkedIndex = position,
                    hasLinkGroup = isLinkedGroupChild,
                )
            }
        }
    }
}
