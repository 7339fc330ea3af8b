package com.velnoro.app.ui.shell.syncresolve

import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.merge.MergeCandidate
import com.velnoro.p3.domain.merge.MergeCandidateGroup
import com.velnoro.p3.domain.merge.MergeService
import com.velnoro.p3.domain.merge.SimilarityScorer
import com.velnoro.p3.domain.snackbar.SnackbarHost
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.app.ui.shell.dialogs.isListable
import com.velnoro.app.ui.shell.dialogs.isReadOnly
import com.velnoro.app.ui.shell.dialogs.loadMenuSections
import com.velnoro.app.ui.shell.dialogs.tagKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.TimeSource
import java.util.concurrent.CancellationException

/**
 * Owns sidebar combine review lifecycle and transient outcome state.
 */
class CombineSuggestionsController(
    private val tagRepository: TagRepository,
    internal val mergeService: MergeService,
    private val menuActions: TagMenuController,
    private val feedbackController: FeedbackSink,
    private val pairService: SnackbarHost,
    private val sidebarActions: CombineViewModel,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val rankedTagsFlow: Flow<Long>,
    private val enabledFlow: Flow<Boolean>,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    internal val uiState = MutableStateFlow(CombineSuggestionsState())
    val state: StateFlow<CombineSuggestionsState> = uiState.asStateFlow()

    /** List id -> merge key, from the latest scan. */
    private var keysByTag: Map<String, String> = emptyMap()

    /** The ranked tags read by the latest scan or combine. */
    private var tags: List<Tag> = emptyList()

    /** Suggestions dismissed this session; rescans hide them until [scan]. */
    private val keptSeparate = MutableStateFlow<Set<String>>(emptySet())

    /** Dismissed suggestions with their list position, so an undo can put them back. */
    private val pendingUndo = LinkedHashMap<String, Pair<CombineSuggestionModel, Int>>()

    /** Combines that can still be undone, by suggestion id. */
    private val inFlight = LinkedHashMap<String, ResolveState>()

    /** Suggestions whose combine is still committing; rescans hide them meanwhile. */
    private val combinedKeys = MutableStateFlow<Set<String>>(emptySet())

    private val mutex = Mutex()
    private var job: Job? = null

    /**
     * Call once. Re-scans, debounced, whenever the ranked tags or [rankedTagsFlow] change.
     */
    fun start() {
        // A second call is ignored while a job exists, so the collector never runs twice.
        if (job != null) return
        val tagChanges = tagRepository.getRankedTags().map { }
        job = scope.launch {
            // Replay the stored kept-separate pairs first; a failure is only logged.
            try {
                mergeService.replayKeptSeparate()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.get().error(TAG, e) { "Failed to hand kept-separate pairs to the account" }
            }
            // The map { } turns both sources into bare change signals. Debouncing for 3 s groups
            // bursts of changes into one scan, and collectLatest cancels a scan that is overtaken
            // by a newer change.
            merge(tagChanges, rankedTagsFlow.map { })
                .debounce(3_000)
                .collectLatest {
                    // The enabled flag is read fresh on each change, so turning the feature off
                    // stops scans without cancelling the collector.
                    if (enabledFlow.first()) rescan()
                }
        }
    }

    /** Start a fresh scan — the user's Retry/Refresh action on the combine rail. */
    fun scan() {
        // A scan during a running manual scan is ignored, so the spinner is not cleared early by
        // an overlapping finally.
        if (uiState.value.scanning) return
        keptSeparate.value = emptySet()
        pendingUndo.clear()
        uiState.update { it.copy(scanning = true) }
        scope.launch {
            try {
                rescan()
            } finally {
                // Also on failure or cancellation, so the rail never keeps spinning.
                uiState.update { it.copy(scanning = false) }
            }
        }
    }

    private suspend fun rescan() {
        // The mutex keeps scheduled and manual scans from interleaving their updates to keysByTag,
        // tags and state.
        mutex.withLock {
            try {
                val startedAt = TimeSource.Monotonic.markNow()
                val found = loadTags()
                AppLogger.get().debug(TAG) {
                    "Combine scan found ${found.size} matches in ${startedAt.elapsedNow()}"
                }
                uiState.update { previous ->
                    val scanList = found
                        .filter { suggestion ->
                            suggestion.id !in keptSeparate.value && suggestion.id !in combinedKeys.value
                        }
                    val preserved = mergeSuggestions(previous.suggestions, scanList)
                    val preservedIds = preserved.map { it.id }.toSet()
                    // Suggestions that left the list give their sidebar entry back.
                    previous.suggestions
                        .map { it.id }
                        .filter { it !in preservedIds }
                        .forEach { sidebarActions.withdraw(toSuggestionKey(it)) }
                    // A dismissed or kept-separate card is already off the list, so its
                    // sidebar entry is withdrawn here once the scan no longer finds it.
                    previous.settled?.let { settled ->
                        if (settled.outcome == SyncResolveOutcome.Dismissed ||
                            settled.outcome == SyncResolveOutcome.KeptSeparate
                        ) {
                            // A card that a scan still finds keeps its sidebar entry; the entry is
                            // withdrawn when the outcome is cleared instead.
                            if (found.none { it.id == settled.suggestion.id }) {
                                sidebarActions.withdraw(toSuggestionKey(settled.suggestion.id))
                            }
                        }
                    }

                    val now = clock()

                    // Unticked choices are kept only for suggestions that survive the rescan, so
                    // the map never holds ids that are gone.
                    val selectedStillPresent = previous.untickedListIds.filterKeys { it in preservedIds }
                    val reviewed = pendingAutoSelect(previous) ?: findNeighbor(
                        reviewedId = previous.reviewedSuggestionId,
                        keptId = previous.reviewedSuggestionId?.takeIf { it !in preservedIds },
                        keptIndex = previous.suggestions.indexOfFirst { it.id == previous.reviewedSuggestionId },
                        preserved = preserved,
                    )

                    previous.copy(
                        suggestions = preserved,
                        hasScanned = true,
                        lastScannedAt = now,
                        reviewedSuggestionId = reviewed,
                        untickedListIds = selectedStillPresent,
                        settled = withUpdatedFlag(preserved, previous.settled),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLogger.get().error(TAG, e) { "Combine suggestions scan failed" }
                // hasScanned is set even on failure, so the rail leaves its initial loading state.
                uiState.update { it.copy(hasScanned = true) }
            }
        }
    }

    private suspend fun loadTags(): List<CombineSuggestionModel> {
        val allTags = tagRepository.getRankedTags().first().also { tags = it }
        val allowed = allTags.filter { isListable(it) }
        val keys = allowed.map { it.sourceTypeLabel() }.toSet()
        // Combining needs lists from at least two kinds of source.
        if (keys.size < 2) return emptyList()

        // Scoring runs on the injected dispatcher. keysByTag is written from there too, and is
        // read later by keepSeparate.
        return withContext(dispatcher) {
            val candidates = buildMergeInputs(allowed)
            keysByTag = candidates.associate { (tag, candidate) -> tagKey(tag) to candidate.key }
            val byKey = allowed.associateBy { TagKeys.key(it) }
            val trackIds = candidates.associate { (_, candidate) -> candidate.key to candidate.trackIds }
            val excluded = mergeService.keptSeparatePairs()

            SimilarityScorer.findGroups(candidates.map { it.second }, excluded).mapNotNull { group ->
                group.toSuggestion(byKey, trackIds)
            }
        }
    }

    private suspend fun buildMergeInputs(tags: List<Tag>): List<Pair<Tag, MergeCandidate>> {
        val idsByTag = tagRepository.getTrackIdsByTags(tags)

        return tags.map { tag ->
            tag to MergeCandidate(
                key = TagKeys.key(tag),
                name = tag.name,
                sourceType = tag.sourceTypeLabel(),
                linkGroupId = tag.linkGroupId,
                trackIds = idsByTag[tag].orEmpty(),
            )
        }
    }

    private fun Tag.sourceTypeLabel(): String =
        SourceKeys.kindOf(source.source.type)

    private fun MergeCandidateGroup.toSuggestion(
        tagByKey: Map<String, Tag>,
        trackIdsByKey: Map<String, Collection<Long>>,
    ): CombineSuggestionModel? {
        val suggestionTags = candidateKeys.mapNotNull { key ->
            val tag = tagByKey[key]
            tag
        }
        // A group whose members no longer resolve to two live tags is no suggestion.
        if (suggestionTags.size < 2) return null

        // A tag counts as alreadyLinked only when another tag in the same suggestion shares its
        // link group.
        val linkCounts = suggestionTags.mapNotNull { it.linkGroupId }.groupingBy { it }.eachCount()

        val ids = suggestionTags.map { trackIdsByKey[TagKeys.key(it)].orEmpty() }
        return CombineSuggestionModel(
            id = this.id,
            lists = suggestionTags.mapIndexed { index, tag ->
                CombineSuggestionList(
                    id = tagKey(tag),
                    name = tag.name,
                    source = sourceKindOf(tag),
                    type = combineListTypeOf(tag),
                    trackCount = ids[index].size,
                    alreadyCombined = tag.linkGroupId != null && (linkCounts[tag.linkGroupId] ?: 0) > 1,
                    isAddOnly = isReadOnly(tag),
                    sourceInstanceId = tag.source.source.id,
                )
            },
            confidencePercent = this.confidence,
            reasons = this.confidenceDetail,
            // The tracks that two or more of the lists share.
            sharedTrackCount = ids.flatMap { it.toSet() }.groupingBy { it }.eachCount().count { it.value > 1 },
        )
    }

    suspend fun loadTracks(candidates: List<CombineListCandidate>): List<CombineListTrack> =
        loadMenuSections(candidates, tags, menuActions)

    fun reviewSuggestion(suggestionId: String?) {
        uiState.update { it.copy(reviewedSuggestionId = suggestionId) }
    }

    fun openSuggestionDetail(message: String?) {
        uiState.update { it.copy(openDetailSuggestionId = message) }
    }

    fun toggleList(suggestionId: String, listId: String) {
        uiState.update { current ->
            val ticked = current.untickedListIds[suggestionId].orEmpty()
            // This toggles: a second call with the same list id undoes the first. An emptied set
            // drops the suggestion's entry entirely.
            val updated = if (listId in ticked) ticked - listId else ticked + listId
            current.copy(
                untickedListIds = if (updated.isEmpty()) {
                    current.untickedListIds - suggestionId
                } else {
                    current.untickedListIds + (suggestionId to updated)
                },
            )
        }
    }

    /**
     * Step the reviewed card to the settled suggestion's neighbour, clear the settled outcome
     * and release its sidebar entry.
     */
    fun acknowledgeSettled() {
        val settledBefore = uiState.value.settled
        uiState.update { state ->
            val settled = state.settled ?: return@update state
            val ordered = suggestionsWithSettled(state.suggestions, settled)
            val currentIndex = ordered.indexOfFirst { it.id == settled.suggestion.id }
            // The next card wins over the previous one; this is null when the settled card was the
            // only one.
            val nextId =
                ordered.getOrNull(currentIndex + 1)?.id
                    ?: ordered.getOrNull(currentIndex - 1)?.id
            state.copy(
                reviewedSuggestionId =
                    if (state.reviewedSuggestionId == settled.suggestion.id) {
                        nextId
                    } else {
                        state.reviewedSuggestionId
                    },
                openDetailSuggestionId =
                    if (state.openDetailSuggestionId == settled.suggestion.id) {
                        nextId
                    } else {
                        state.openDetailSuggestionId
                    },
                settled = null,
            )
        }
        notifyOutcome(settledBefore)
    }

    /** Flag the settled outcome as undone. */
    fun markExpanded() {
        uiState.update { it.copy(settled = it.settled?.copy(undone = true)) }
    }

    fun setReviewFilter(filter: CombineReviewFilter) {
        val settled = uiState.value.settled
        // A filter change drops the settled outcome.
        uiState.update { it.copy(settled = null, reviewFilter = filter) }
        notifyOutcome(settled)
    }

    fun dismiss(suggestionId: String) {
        val current = uiState.value
        val idx = current.suggestions.indexOfFirst { it.id == suggestionId }
        val suggestion = current.suggestions.getOrNull(idx)
        // A dismiss of an id not on the list still marks it kept separate, but leaves nothing to
        // undo.
        if (suggestion != null) pendingUndo[suggestionId] = suggestion to idx
        keptSeparate.update { it + suggestionId }
        setPending(suggestionId, suggestion?.let {
            SettledCombineSuggestion(
                suggestion = it,
                originalIndex = idx.coerceAtLeast(0),
                outcome = SyncResolveOutcome.Dismissed,
                seenRemoved = true,
            )
        })
    }

    /**
     * Undo whatever the suggestion's last resolve did: a combine is undone through its held
     * request; otherwise a still-pending keep-separate is withdrawn, or a dismissed card is
     * put back.
     */
    fun undo(id: String) {
        markExpanded()
        scope.launch {
            // A held combine takes precedence over a pending keep-separate or dismiss, because
            // only one of these is recorded per suggestion at a time.
            val resolved = inFlight.remove(id)
            if (resolved != null) {
                finishCombine(id, resolved)
                return@launch
            }

            // While the keep-separate snackbar action is still pending, cancelling it is the whole
            // undo; the card is not reinserted here.
            if (pairService.cancel(keepSeparateKey(id))) return@launch

            val (suggestion, index) = pendingUndo.remove(id) ?: return@launch
            keptSeparate.update { it - id }
            insertSuggestion(suggestion, index)
        }
    }

    /**
     * Wait for a held combine to settle and, when it committed, unlink its lists again and
     * put the card back.
     */
    private suspend fun finishCombine(id: String, state: ResolveState) {
        val committed = state.request.await()
        uiState.update { it.copy(undoableCombineIds = it.undoableCombineIds - id) }
        if (!committed) return

        val byListId = tagRepository.getRankedTags().first().associateBy { tagKey(it) }
        val linked = state.ids.mapNotNull { byListId[it] }
        // Only when none of the picked lists was linked before does the whole link group belong to
        // this combine, so only then is its sidebar link group forgotten.
        if (state.covered) {
            linked.firstNotNullOfOrNull { it.linkGroupId }?.let { sidebarActions.forgetLinkGroup(it) }
        }
        // Every list is tried even after one fails, because any short-circuits only on the first
        // Left; lists unlinked before that failure stay unlinked and the card is not put back.
        val failed = linked.any { tagRepository.unlinkTag(it) is Either.Left }
        if (failed) {
            AppLogger.get().warn(TAG) { "Failed to undo combine for $id" }
            feedbackController.show(FeedbackMessage(
                key = "combine-lists-combine-failed:undo:$id",
                title = "Couldn’t undo",
                detailBody = "Separate the lists from the sidebar instead.",
                showDetail = true,
                originIntent = FeedbackIntent.Error,
            ))
            return
        }
        insertSuggestion(state.suggestion, state.originalIndex)
    }

    fun keepSeparate(suggestionId: String) {
        val suggestion = uiState.value.suggestions.firstOrNull { it.id == suggestionId } ?: return
        val keys = suggestion.lists.mapNotNull { keysByTag[it.id] }
        // Fewer than two resolvable keys can't form a pair to store, so the card is just removed.
        if (keys.size < 2) {
            setPending(suggestionId, null)
            return
        }
        scope.launch {
            try {
                // The keep-separate request is fire and forget; a failure is only logged and the
                // card stays resolved.
                mergeService.keepSeparate(keys)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.get().error(TAG, e) { "Failed to keep lists separate" }
            }
        }
        val idx = uiState.value.suggestions.indexOfFirst { it.id == suggestionId }
        setPending(suggestionId, SettledCombineSuggestion(
            suggestion = suggestion,
            originalIndex = idx.coerceAtLeast(0),
            outcome = SyncResolveOutcome.KeptSeparate,
            seenRemoved = true,
        ))
        pairService.post(ListSeparationAction(this, suggestionId, keys, suggestion, idx))
    }

    /**
     * Combine the suggestion's [keys] lists. The card leaves the rail at once while the link
     * request runs in the background; while that request is held in [inFlight] the combine can
     * still be undone (see [undo]).
     */
    fun combine(suggestionId: String, keys: List<String>) {
        val index = uiState.value.suggestions.indexOfFirst { it.id == suggestionId }
        val suggestion = uiState.value.suggestions.getOrNull(index) ?: return
        // An older failure message for this suggestion is cleared, so a Retry does not leave a
        // stale error showing.
        feedbackController.dismiss("combine-lists-combine-failed:$suggestionId")

        sidebarActions.markPending(toSuggestionKey(suggestionId))
        // This hides the suggestion from rescans until commitCombine finishes, whether it succeeds
        // or fails.
        combinedKeys.update { it + suggestionId }
        setPending(
            suggestionId,
            SettledCombineSuggestion(
                suggestion = suggestion,
                originalIndex = index.coerceAtLeast(0),
                outcome = SyncResolveOutcome.Combined,
                seenRemoved = true,
            ),
        )
        val request = scope.async { commitCombine(suggestion, keys, index) }
        // The request is started before the undo state is stored. A failed commit removes the id
        // from inFlight itself, so on that path the undo entry may never appear or may be removed
        // right away.
        splitLinkage(keys)?.let { (ids, covered) ->
            inFlight[suggestionId] = ResolveState(suggestion, index, ids, covered, request)
            uiState.update { it.copy(undoableCombineIds = it.undoableCombineIds + suggestionId) }
        }
    }

    /**
     * The picked list ids an undo unlinks, and whether none of them was linked before: null
     * when the lists already belong to different link groups.
     */
    private fun splitLinkage(listIds: List<String>): Pair<List<String>, Boolean>? {
        val byListId = tags.associateBy { tagKey(it) }
        val resolved = listIds.mapNotNull { id -> byListId[id]?.let { id to it } }
        val groups = resolved.mapNotNull { it.second.linkGroupId }.distinct()
        return when {
            // Lists from two different link groups can't be split back apart by unlinking, so such
            // a combine gets no undo.
            groups.size > 1 -> null
            groups.isEmpty() -> resolved.map { it.first } to true
            else -> resolved.filter { it.second.linkGroupId == null }.map { it.first } to false
        }
    }

    /** Commit a combine and report whether it happened (see [combine]). */
    internal suspend fun commitCombine(
        suggestion: CombineSuggestionModel,
        keys: List<String>,
        originalIndex: Int,
    ): Boolean {
        val acceptKey = toSuggestionKey(suggestion.id)
        val failKey = "combine-lists-combine-failed:" + suggestion.id
        val linked = linkLists(keys)
        // Settled either way, so rescans stop hiding the suggestion.
        combinedKeys.update { it - suggestion.id }
        // The second failure key is the plain suggestion id, while an undo failure uses an
        // ":undo:" key, so the two messages don't replace each other.
        if (linked != null) {
            sidebarActions.confirm(linked, acceptKey)
            return true
        }
        sidebarActions.failPending(acceptKey)
        inFlight.remove(suggestion.id)
        uiState.update { it.copy(undoableCombineIds = it.undoableCombineIds - suggestion.id) }
        insertSuggestion(suggestion, originalIndex)
        feedbackController.show(FeedbackMessage(
            key = failKey,
            title = "Couldn’t combine lists",
            detailBody = "Nothing was changed.",
            showDetail = true,
            action = "Retry",
            onAction = { combine(suggestion.id, keys) },
            originIntent = FeedbackIntent.Error,
        ))
        return false
    }

    /**
     * Link the picked lists in the order [TagMenuController] gives them. Returns the linked
     * tags, or null when nothing was linked.
     */
    private suspend fun linkLists(keys: List<String>): List<Tag>? {
        return try {
            val freshTags = tagRepository.getRankedTags().first()
            // The cache is refreshed here, so later splitLinkage and menu lookups see the lists as
            // they were at link time.
            tags = freshTags
            val byKey = freshTags.associateBy { tagKey(it) }
            val selected = keys.mapNotNull { byKey[it] }
            // Lists deleted since the scan can leave fewer than two, and then there is nothing to
            // link.
            if (selected.size < 2) {
                AppLogger.get().warn(TAG) { "Failed to combine lists: selected lists no longer exist" }
                return null
            }
            val link = menuActions.filterTags(selected)
            when (val result = tagRepository.linkTags(link)) {
                is Either.Left -> {
                    AppLogger.get().warn(TAG) { "Failed to combine lists: ${result.value}" }
                    null
                }
                is Either.Right -> link
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLogger.get().error(TAG, e) { "Failed to combine lists" }
            null
        }
    }

    /** Put the card back where it was, so an error exit still leaves it reviewable. */
    internal fun insertSuggestion(model: CombineSuggestionModel, originalIndex: Int) {
        uiState.update { current ->
            if (current.suggestions.any { it.id == model.id }) {
                current
            } else {
                val restored = current.suggestions.toMutableList().apply {
                    // The index is clamped into 0..size, so a stale index from a list that has
                    // since shrunk appends the card at the end, and an index of -1 puts it first.
                    add(originalIndex.coerceIn(0, size), model)
                }
                current.copy(suggestions = restored, settled = withUpdatedFlag(restored, current.settled))
            }
        }
    }

    /** Combine every suggestion with a confidence of at least 90 in one go. */
    fun combineStrongMatches() {
        if (uiState.value.autoCombining) return
        // Indexes are taken before the cards are removed, so a failed commit can put each card
        // back near where it was.
        val confident = uiState.value.suggestions.filter { it.confidencePercent >= 90 }
        if (confident.isEmpty()) return
        val indexed = confident.map { suggestion ->
            uiState.value.suggestions.indexOfFirst { it.id == suggestion.id } to suggestion
        }
        for ((_, suggestion) in indexed) {
            feedbackController.dismiss("combine-lists-combine-failed:" + suggestion.id)
            sidebarActions.markPending(toSuggestionKey(suggestion.id))
            combinedKeys.update { it + suggestion.id }
        }
        val ids = confident.map { it.id }.toSet()
        uiState.update { current ->
            current.copy(
                suggestions = current.suggestions.filter { it.id !in ids },
                autoCombining = true,
            )
        }
        // Commits run one at a time so their link requests don't race.
        scope.launch { resolveAllLambda(indexed) }
    }

    /** The combined suggestion that stays reviewed while its combine settles, if any. */
    private fun pendingAutoSelect(state: CombineSuggestionsState): String? {
        val s = state.settled
        // A combine that was undone, or any other outcome, does not pin review to the settled
        // card.
        if (s == null || s.outcome != SyncResolveOutcome.Combined || s.undone) return null
        val reviewed = state.reviewedSuggestionId ?: return null
        return if (reviewed == s.suggestion.id) s.suggestion.id else null
    }

    /** Which suggestion stays reviewed once [removedId] leaves the list. */
    private fun reviewedAfterRemoval(
        state: CombineSuggestionsState,
        removedId: String,
        removedIndex: Int,
        remaining: List<CombineSuggestionModel>,
        next: SettledCombineSuggestion?,
    ): String? {
        // Review first stays pinned on a combine that is still settling, judged against the
        // outcome about to be recorded.
        pendingAutoSelect(state.copy(settled = next))?.let { return it }
        val settled = state.settled
        // When a new outcome replaces a reviewed, not-undone combine, review moves to the new
        // settled card rather than to a list neighbour.
        if (next != null && settled != null && settled.outcome == SyncResolveOutcome.Combined &&
            !settled.undone && settled.suggestion.id == state.reviewedSuggestionId &&
            settled.suggestion.id != next.suggestion.id
        ) {
            return next.suggestion.id
        }
        return findNeighbor(state.reviewedSuggestionId, removedId, removedIndex, remaining)
    }

    /**
     * The reviewed id that survives in [preserved]; when the reviewed card is the removed
     * [keptId], review passes to the card now at [keptIndex] or the one before it.
     */
    private fun findNeighbor(
        reviewedId: String?,
        keptId: String?,
        keptIndex: Int,
        preserved: List<CombineSuggestionModel>,
    ): String? = when {
        reviewedId == null -> null
        // If the reviewed card is the one removed, review goes to the card that slid into its
        // index, or else the one before it. For example, removing index 2 of 3 leaves index 2
        // empty, so index 1 is chosen.
        keptId != null && reviewedId == keptId ->
            preserved.getOrNull(keptIndex)?.id ?: preserved.getOrNull(keptIndex - 1)?.id
        reviewedId in preserved.map { it.id } -> reviewedId
        else -> null
    }

    /**
     * Flag a settled suggestion [SettledCombineSuggestion.seenRemoved] once it leaves the list,
     * and drop it if it reappears after that.
     */
    private fun withUpdatedFlag(
        summaries: List<CombineSuggestionModel>,
        outcome: SettledCombineSuggestion?,
    ): SettledCombineSuggestion? {
        if (outcome == null) return null
        val present = summaries.any { it.id == outcome.suggestion.id }
        return when {
            // A settled card is flagged once it is seen off the list. If the same id comes back in
            // a later list, the outcome is stale and is cleared.
            !present && !outcome.seenRemoved -> outcome.copy(seenRemoved = true)
            present && outcome.seenRemoved -> null
            else -> outcome
        }
    }

    private fun notifyOutcome(outcome: SettledCombineSuggestion?) {
        val suggestion = outcome?.takeIf {
            it.outcome == SyncResolveOutcome.Dismissed || it.outcome == SyncResolveOutcome.KeptSeparate
        } ?: return
        sidebarActions.withdraw(toSuggestionKey(suggestion.suggestion.id))
    }

    /** Take a resolved suggestion off the list and record [next] as the settled outcome. */
    private fun setPending(suggestionId: String, next: SettledCombineSuggestion?) {
        // With no outcome to record, nothing will withdraw the sidebar entry later, so it is
        // withdrawn now.
        if (next == null) {
            sidebarActions.withdraw(toSuggestionKey(suggestionId))
        } else {
            // A different suggestion's earlier outcome is being replaced, so its sidebar entry is
            // released first. An outcome for the same id is left alone.
            val previous = uiState.value.settled?.takeIf { it.suggestion.id != suggestionId }
            notifyOutcome(previous)
        }
        uiState.update { current ->
            val removedIndex = current.suggestions.indexOfFirst { it.id == suggestionId }
            val remaining = current.suggestions.filterNot { s -> s.id == suggestionId }
            val remainingIds = remaining.map { it.id }.toSet()
            current.copy(
                suggestions = remaining,
                reviewedSuggestionId = reviewedAfterRemoval(current, suggestionId, removedIndex, remaining, next),
                untickedListIds = current.untickedListIds.filterKeys { it in remainingIds },
                openDetailSuggestionId = current.openDetailSuggestionId?.takeIf { it != suggestionId },
                settled = next ?: withUpdatedFlag(remaining, current.settled),
            )
        }
    }

    /** The suggestions with the settled one back at its place while it is off the list. */
    private fun suggestionsWithSettled(suggestions: List<CombineSuggestionModel>, settled: SettledCombineSuggestion) =
        if (suggestions.any { it.id == settled.suggestion.id }) suggestions
        else suggestions.toMutableList().apply { add(settled.originalIndex.coerceIn(0, size), settled.suggestion) }

    internal fun keepSeparateKey(id: String): String = "combine-lists-keep-separate:$id"

    private companion object {
        private const val TAG = "CombineSuggestionsController"
    }
}
