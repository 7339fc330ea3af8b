/*
 * Drives the screen state for combining tags into link groups and for finding each group's missing
 * tracks on a platform. Repository progress is exposed directly, while picker, review, selection
 * and import state live in private MutableStateFlows, and tag and connect events go out through
 * SharedFlows. start() launches four collectors in the given scope. They turn group progress and
 * source sync states into banner feedback, re-request matching for synced keys, and reset the
 * screen when sync is switched off. User actions reach the repository mostly through handleAction.
 * The track picker runs one cancellable search job at a time, replaced on each new query.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.combine.CombineRepository
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.domain.feedback.FeedbackDestination
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.platform.search.toSearchMatch
import com.velnoro.p3.platform.search.PlatformSearch
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.app.ui.shell.dialogs.isReadOnly
import com.velnoro.app.ui.shell.dialogs.loadMenuSections
import com.velnoro.app.ui.shell.dialogs.tagKey
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestion
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionTitle
import com.velnoro.app.ui.shell.syncresolve.SuggestionsKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * onLinkChosen receives the new link group's id and a name once createLinkGroup or linkTags has
 * returned, and every coroutine here is launched in scope.
 */
class CombineViewModel(
    private val combineRepository: CombineRepository,
    private val platformSearch: PlatformSearch,
    internal val tagRepository: TagRepository,
    private val menuState: TagMenuController,
    private val matchDialog: TrackMatchHandler,
    private val syncService: BackgroundSyncService,
    private val preferences: PreferencesRepository,
    internal val feedbackSink: FeedbackSink,
    features: FeatureFlags,
    private val scope: CoroutineScope,
    private val onLinkChosen: suspend (Long, String) -> Unit,
) {
    /**
     * While false, handleAction, openCombinedReview and toggleSelectedTrack do nothing, and a
     * change to false resets the screen through collectSyncEnabled.
     */
    val syncEnabled: StateFlow<Boolean> = features.syncEnabled
    val matchesByKey: StateFlow<Map<MatchKey, CombineState>> = combineRepository.matches
    val trackGroups: StateFlow<Map<Long, CombineMatch>> = combineRepository.groupProgress
    val groupSyncing: StateFlow<Map<Long, Boolean>> = combineRepository.syncingGroups
    /**
     * Null means no picker is open; SearchYourself sets it and cancelPick clears it.
     */
    private val _matchState = MutableStateFlow<TrackPickUiState?>(null)
    val matchState: StateFlow<TrackPickUiState?> = _matchState.asStateFlow()
    /**
     * Holds only the latest picker search; it is cancelled before each new search and by
     * cancelPick.
     */
    private var matchJob: Job? = null
    /**
     * Holds either CombinedKeys.trackKey of a link group or a found track's idAtSource, and both
     * toggles compare against it to decide between selecting and deselecting.
     */
    private val _selectedTrackId = MutableStateFlow<String?>(null)
    val selectedTrackId: StateFlow<String?> = _selectedTrackId.asStateFlow()
    /**
     * While non-null, observeMatchState stops refreshing the progress banner.
     */
    private val _resolveState = MutableStateFlow<CombinedListReviewUi?>(null)
    val resolveState: StateFlow<CombinedListReviewUi?> = _resolveState.asStateFlow()

    // Link group whose matching feedback is currently shown
    internal var matchingLinkGroupId: Long? = null
    /**
     * With one slot of extra buffer, tryEmit from non-suspending code can hand off an event to a
     * slow collector; if that slot is still full, tryEmit returns false and the event is dropped.
     */
    private val _tagEvents = MutableSharedFlow<Tag>(extraBufferCapacity = 1)
    val tagEvents: SharedFlow<Tag> = _tagEvents.asSharedFlow()
    private val _connectRequests = MutableSharedFlow<SourceType>(extraBufferCapacity = 1)
    val connectRequests: SharedFlow<SourceType> = _connectRequests.asSharedFlow()
    /**
     * Makes start idempotent, so the collectors are launched only once.
     */
    private var started = false

    /**
     * Keys in this set are ignored by skipTrack and ignoreTrack until removed.
     */
    private val dismissedKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _importPending = MutableStateFlow(false)
    val importPending: StateFlow<Boolean> = _importPending.asStateFlow()

    /**
     * The repository is started before the collectors that read its flows are launched.
     */
    fun start() {
        if (started) return
        started = true
        combineRepository.start()
        scope.launch { observeMatchState() }
        scope.launch { observeSyncWaits() }
        scope.launch { collectSyncEnabled() }
        scope.launch { collectSyncSources() }
    }

    /**
     * Only the done banner of the group it was last shown for is dismissed, so a stale id leaves a
     * newer banner in place.
     */
    internal fun notifyMatchingDone(linkGroupId: Long) {
        if (matchingLinkGroupId == linkGroupId) {
            feedbackSink.dismiss("combine-track-matching-done")
        }
    }

    /**
     * Each emission of either flow resends the whole union of keys through skipTrack, not only the
     * keys that were newly added.
     */
    private suspend fun collectSyncSources() {
        combine(syncService.syncedTagKeys, syncService.addedTagKeys) { synced, added -> synced + added }
            .collect { keys -> keys.forEach { skipTrack(it) } }
    }

    /**
     * drop(1) skips the value a StateFlow replays on collection, so starting with sync already off
     * does nothing, and only a later change to false resets the picker, review, import, selection
     * and the three matching banners.
     */
    private suspend fun collectSyncEnabled() {
        syncEnabled.drop(1).filter { !it }.collect {
            cancelPick()
            closeCombinedReview()
            closeImport()
            // The match dialog is flushed only when a track was actually selected.
            if (_selectedTrackId.value != null) {
                _selectedTrackId.value = null
                matchDialog.flush()
            }
            feedbackSink.dismiss("combine-track-matching")
            feedbackSink.dismiss("combine-track-matching-done")
            feedbackSink.dismiss("combine-track-matching-sync-wait")
        }
    }

    /**
     * The group is created before onLinkChosen runs, both inside one coroutine, so the callback
     * always gets the new id.
     */
    fun createCombinedList(name: String, candidates: List<CombineListCandidate>) {
        scope.launch {
            val linkGroupId = combineRepository.createLinkGroup(candidates)
            onLinkChosen(linkGroupId, name)
        }
    }

    /**
     * Unmatchable ids and dismissed ids are dropped, checked against the set as it stands at call
     * time.
     */
    fun skipTrack(trackId: String) {
        if (SuggestionsKt.isUnmatchable(trackId)) return
        if (trackId in dismissedKeys.value) return
        scope.launch { combineRepository.ensureMatching(trackId) }
    }

    /**
     * Same as skipTrack but without the unmatchable check.
     */
    fun ignoreTrack(groupKey: String) {
        if (groupKey in dismissedKeys.value) return
        scope.launch { combineRepository.ensureMatching(groupKey) }
    }

    fun observeTrackGroup(key: String): Flow<CombineMatch> = combineRepository.observeGroup(key)

    fun markDismissed(id: String) {
        dismissedKeys.update { it + id }
    }

    /**
     * With a null name the tags are linked but onLinkChosen is not called.
     */
    fun combineTags(tags: List<Tag>, name: String?) {
        scope.launch {
            val linkGroupId = combineRepository.linkTags(tags)
            if (name != null) onLinkChosen(linkGroupId, name)
        }
    }

    /**
     * Besides undismissing, this asks for matching again at once.
     */
    fun markUndismissed(id: String) {
        dismissedKeys.update { it - id }
        scope.launch { combineRepository.ensureMatching(id) }
    }

    /** The suggestion [key] is being combined; it is held as dismissed until it settles. */
    fun markPending(key: String) = markDismissed(key)

    /** The combine of the suggestion [key] failed: nothing was linked. */
    fun failPending(key: String) {
        dismissedKeys.update { it - key }
    }

    /** The suggestion [key] left the list without being combined. */
    fun withdraw(key: String) {
        dismissedKeys.update { it - key }
    }

    /** The suggestion [key] combined [lists]: the tracks each list lacks are looked for at its source. */
    fun confirm(lists: List<Tag>, key: String) {
        dismissedKeys.update { it - key }
        // lists must not be empty, because first() throws on an empty list, and only the first
        // list's key is passed to ensureMatching.
        scope.launch { combineRepository.ensureMatching(TagKeys.keyOf(lists.first())) }
    }

    /** A combine was undone: what was looked for in its group is forgotten. */
    fun forgetLinkGroup(linkGroupId: String) {
        // An id that is not a number is ignored.
        linkGroupId.toLongOrNull()?.let(combineRepository::forgetGroup)
    }

    fun acceptLinkGroup(linkGroupId: Long) {
        scope.launch { combineRepository.acceptLinkGroup(linkGroupId) }
    }

    fun rejectLinkGroup(linkGroupId: Long) {
        scope.launch { combineRepository.rejectLinkGroup(linkGroupId) }
    }

    /**
     * Play, UseRejected and Buy do nothing without a candidate, and SearchYourself and Connect do
     * nothing without a known match for the key.
     */
    fun handleAction(e: TrackMatchActionRequest) {
        if (!syncEnabled.value) return
        val key = e.key
        when (e.action) {
            TrackMatchAction.UseMatch -> scope.launch { combineRepository.useMatch(key) }
            TrackMatchAction.WrongMatch -> scope.launch { combineRepository.wrongMatch(key) }
            TrackMatchAction.NotOnPlatform -> scope.launch { combineRepository.notOnPlatform(key) }
            TrackMatchAction.Retry -> scope.launch { combineRepository.retry(key) }
            TrackMatchAction.Play -> e.candidate?.let { togglePreview(it) }
            TrackMatchAction.UseRejected -> {
                val candidate = e.candidate ?: return
                scope.launch { combineRepository.useTrack(key, candidate) }
            }
            TrackMatchAction.SearchYourself -> {
                // The tag name comes from the ranked tag with the same source id and tag id, or is
                // null. The search text joins artist and title with blanks dropped, so an empty
                // artist and the title "Song" give "Song". matchState is set before startMatching
                // because startMatching returns early when it finds no request.
                val match = matchesByKey.value[key] ?: return
                scope.launch {
                    val allTags = tagRepository.getRankedTags().first()
                    val tagName = allTags.firstOrNull {
                        it.source.source.id == key.sourceId && it.id == match.tagId
                    }?.name
                    val searchText = listOf(e.trackArtist, e.trackTitle)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                    val request = TrackPickRequest(key, match.sourceType, TrackPickHint(e.trackTitle, tagName), searchText)
                    _matchState.value = TrackPickUiState(request, request.query)
                    startMatching(request.query, dismissPicker = false)
                }
            }
            TrackMatchAction.Connect -> {
                // Asks the UI to connect the source type of the key's match.
                val srcType = matchesByKey.value[key]?.sourceType ?: return
                _connectRequests.tryEmit(srcType)
            }
            TrackMatchAction.Import -> _importPending.value = true
            TrackMatchAction.Buy -> e.candidate?.let { matchDialog.openTrackUrl(it) }
        }
    }

    fun closeImport() {
        _importPending.value = false
    }

    /**
     * Dismisses the done banner of this group before building its review.
     */
    fun openCombinedReview(linkGroupId: Long) {
        if (!syncEnabled.value) return
        notifyMatchingDone(linkGroupId)
        scope.launch { onLinkGroupChangedSuspend(linkGroupId) }
    }

    /**
     * No review opens for a group with fewer than two tags. Track ids are gathered as a set per
     * tag, so a track counts once per tag. Example: A {1,2,3}, B {2,3,4}, C {3} give counts 1:1,
     * 2:2, 3:3, 4:1, so sharedCount is 2.
     */
    private suspend fun onLinkGroupChangedSuspend(linkGroupId: Long) {
        val allTags = tagRepository.getRankedTags().first()
        val tagsInGroup = allTags.filter { combineRepository.groupIdOf(it) == linkGroupId }
        if (tagsInGroup.size < 2) return
        val trackIdsPerTag = mutableMapOf<Tag, Set<Long>>()
        for (tag in tagsInGroup) {
            val tracks = tagRepository.getAllTracksByTag(tag).first()
            trackIdsPerTag[tag] = tracks.map { it.id }.toSet()
        }
        // Tracks that appear in at least two of the group's tags
        val sharedCount = trackIdsPerTag.values
            .flatten()
            .groupingBy { it }
            .eachCount()
            .count { (_, count) -> count >= 2 }
        // getValue cannot miss here, since the loop above filled an entry for each tag in
        // tagsInGroup.
        val titles = tagsInGroup.map { tag ->
            CombineSuggestionTitle(
                tagKey(tag),
                tag.name,
                SuggestionsKt.tagIcon(tag),
                SuggestionsKt.tagColor(tag),
                trackIdsPerTag.getValue(tag).size,
                true,
                isReadOnly(tag),
                tag.source.source.id,
            )
        }
        // The suggestion key is derived from the link group id, so each group's review has its own
        // key.
        val suggestion = CombineSuggestion(
            CombineFormat.suggestionKey(linkGroupId),
            titles,
            100,
            emptySet(),
            sharedCount,
        )
        _resolveState.value = CombinedListReviewUi(linkGroupId, suggestion)
    }

    fun closeCombinedReview() {
        _resolveState.value = null
    }

    /**
     * Reads the current ranked tags once and builds the review's track sections from them.
     */
    suspend fun loadCombinedReviewTracks(candidates: List<CombineListCandidate>): List<CombineListTrack> {
        val rankedTags = tagRepository.getRankedTags().first()
        return loadMenuSections(candidates, rankedTags, menuState)
    }

    /**
     * Emits the first ranked tag belonging to the group whose feedback was last shown; with no
     * such group or tag, nothing is emitted.
     */
    fun reviewLinkGroup() {
        val linkGroupId = matchingLinkGroupId ?: return
        scope.launch {
            val tag = tagRepository.getRankedTags().first().firstOrNull { combineRepository.groupIdOf(it) == linkGroupId }
            if (tag != null) {
                _tagEvents.tryEmit(tag)
            }
        }
    }

    /**
     * Selecting the same group twice deselects it and flushes the dialog; any other group replaces
     * the selection.
     */
    fun toggleSelectedTrack(linkGroupId: Long) {
        if (!syncEnabled.value) return
        val combinedTrackId = CombinedKeys.trackKey(linkGroupId)
        if (_selectedTrackId.value == combinedTrackId) {
            _selectedTrackId.value = null
            matchDialog.flush()
            return
        }
        _selectedTrackId.value = combinedTrackId
        matchDialog.addTrackById(linkGroupId)
    }

    /**
     * There are three cases. The same track again deselects it, a track already in the library is
     * added by its library id, and any other track is sent as a search result. If toSearchMatch
     * returns null, the selection stays unchanged.
     */
    fun togglePreview(track: FoundPlatformTrack) {
        if (_selectedTrackId.value == track.idAtSource) {
            _selectedTrackId.value = null
            matchDialog.flush()
            return
        }
        val libraryId = track.libraryTrackId
        if (libraryId != null) {
            _selectedTrackId.value = track.idAtSource
            matchDialog.addTrackById(libraryId)
            return
        }
        val searchMatch = track.toSearchMatch() ?: return
        _selectedTrackId.value = track.idAtSource
        matchDialog.handleSearchResult(searchMatch, track.title.orEmpty(), listOfNotNull(track.artist), track.coverUrl)
    }

    /**
     * With no picker open, the update leaves the state null, and startMatching cancels any running
     * search and then returns.
     */
    fun onPickQueryChange(title: String) {
        _matchState.update { it?.copy(query = title) }
        startMatching(title, dismissPicker = true)
    }

    fun completePick(track: FoundPlatformTrack) {
        val request = _matchState.value?.request ?: return
        // The request is read before cancelPick clears matchState, so the launched call still
        // has its key.
        cancelPick()
        scope.launch {
            combineRepository.useTrack(request.key, track)
        }
    }

    /**
     * Cancelling the job first stops a running search from writing candidates into a picker that
     * is being closed.
     */
    fun cancelPick() {
        matchJob?.cancel()
        _matchState.value = null
    }

    /**
     * The previous job is cancelled first, so only the newest query's job is kept. dismissPicker
     * true empties the list while loading, and false keeps the current candidates on screen.
     * Updates go through it?.copy, so if the picker is closed meanwhile the state stays null.
     */
    private fun startMatching(query: String, dismissPicker: Boolean) {
        matchJob?.cancel()
        val request = _matchState.value?.request ?: return
        matchJob = scope.launch {
            _matchState.update { it?.copy(loading = true, candidates = if (dismissPicker) emptyList() else it.candidates) }
            // A result the user called the wrong match before stays listed, marked.
            val rejected = matchesByKey.value[request.key]?.rejected.orEmpty().map { it.idAtSource }.toSet()
            // Candidates the user earlier called a wrong match are still listed, marked as
            // rejected.
            val candidates = platformSearch.search(request.source, query).map { TrackPickCandidateUi(it, rejected = it.idAtSource in rejected) }
            _matchState.update { it?.copy(loading = false, candidates = candidates) }
        }
    }

    /**
     * previousGroups is the last map seen while enabled, and a group id missing from the next map
     * counts as finished. Example: previous {1,2}, now {2} calls finishMatch(1, previous match of
     * 1). collectLatest cancels an unfinished block, finishMatch included, when a new value
     * arrives. Clearing previousGroups while sync is off means groups that vanish then are never
     * reported.
     */
    private suspend fun observeMatchState() {
        var previousGroups = emptyMap<Long, CombineMatch>()
        combine(trackGroups, _resolveState, syncEnabled) { groupMap, resolve, enabled ->
            Triple(groupMap, resolve, enabled)
        }.collectLatest { (groupMap, resolve, enabled) ->
            if (!enabled) {
                previousGroups = emptyMap()
                return@collectLatest
            }
            // An empty map removes the progress banner, and an open review leaves the banner
            // untouched.
            if (groupMap.isEmpty()) {
                feedbackSink.dismiss("combine-track-matching")
            } else if (resolve == null) {
                feedbackSink.show(buildMatchFeedback(groupMap))
            }
            for ((id, match) in previousGroups) {
                if (id !in groupMap) finishMatch(id, match)
            }
            previousGroups = groupMap
        }
    }

    /**
     * waitingSourceIds holds completed sources already named in the notice, so each source is
     * announced once per completion. Example: waiting {5}, completed {5,7}, and 7 still searching
     * shows the notice for 7 and makes waiting {5,7}. Next, completed {7} makes waiting {7}. The
     * notice is removed once the set is empty.
     */
    private suspend fun observeSyncWaits() {
        var waitingSourceIds = emptySet<Long>()
        syncService.sourceStates.collect { syncStates ->
            if (!syncEnabled.value) {
                waitingSourceIds = emptySet()
                return@collect
            }
            val completedSources = syncStates
                .filter { (_, state) -> state is SyncState.Completed }
                .keys
            val completedIds = completedSources.map { it.id }.toSet()
            // Synced sources whose tracks are still being matched
            val stillMatching = completedSources
                .filter { it.id !in waitingSourceIds }
                .filter { source ->
                    !preferences.syncWaitNoticeHidden &&
                        matchesByKey.value.values.any { it.key.sourceId == source.id && it.status.isSearching }
                }
            if (stillMatching.isNotEmpty()) {
                feedbackSink.show(
                    FeedbackMessage(
                        id = "combine-track-matching-sync-wait",
                        title = "This sync may take a little longer",
                        body = "Tangle is still finding tracks on ${stillMatching.joinToString(", ") { it.displayName }}. The sync adds them once it\u2019s done.",
                        closable = true,
                        intent = FeedbackIntent.Info,
                    )
                )
            }
            // Intersecting with the completed ids forgets sources that left the Completed state,
            // so they can be announced again after their next sync.
            waitingSourceIds = (waitingSourceIds + stillMatching.map { it.id }).intersect(completedIds)
            if (waitingSourceIds.isEmpty()) {
                feedbackSink.dismiss("combine-track-matching-sync-wait")
            }
        }
    }

    /**
     * Counts are summed over all groups. Example: groups of (10 total, 4 processed) and (5, 1)
     * give progress 5/15 and detail "5 of 15", while a total of 0 gives null progress instead of
     * dividing by zero. isInterrupted holds only when every group has pending tracks and all of
     * them are offline. The callers only pass a non-empty map.
     */
    private fun buildMatchFeedback(groupMap: Map<Long, CombineMatch>): FeedbackMessage {
        val totalSearched = groupMap.values.sumOf { it.totalCount }
        val totalMatched = groupMap.values.sumOf { it.processedCount }
        val platforms = groupMap.values
            .flatMap { it.sourceTypes }
            .distinct()
            .joinToString(", ") { it.displayName }
        val isInterrupted = groupMap.values.all { it.pendingCount > 0 && it.offlineCount == it.pendingCount }
        // Building the banner also makes its first group the one that notifyMatchingDone and
        // reviewLinkGroup act on.
        matchingLinkGroupId = groupMap.keys.firstOrNull()
        return FeedbackMessage(
            id = "combine-track-matching",
            title = if (isInterrupted) "Waiting for a connection to look for tracks"
            else "Looking for tracks on $platforms",
            ongoing = true,
            progress = if (totalSearched > 0) totalMatched.toFloat() / totalSearched else null,
            detail = "$totalMatched of $totalSearched",
            onDismiss = { groupMap.keys.forEach { acceptLinkGroup(it) } },
            destination = FeedbackDestination.Banner,
        )
    }

    /**
     * matchingLinkGroupId is set even when the group has no tag and no banner follows. The intent
     * is Warning if any track was not found, and the Sync action appears only when something was
     * found. Both actions dismiss the banner before acting, and Review emits the tag before
     * opening the review.
     */
    internal suspend fun finishMatch(linkGroupId: Long, match: CombineMatch) {
        matchingLinkGroupId = linkGroupId
        val allTags = tagRepository.getRankedTags().first()
        val tagsInGroup = allTags.filter { combineRepository.groupIdOf(it) == linkGroupId }
        val targetTag = tagsInGroup.firstOrNull() ?: return
        val summary = CombineFormat.doneMessage(targetTag.name, match)
        val intent = if (match.notFoundCount > 0) FeedbackIntent.Warning else FeedbackIntent.Success
        val syncLabel = if (match.foundCount > 0) "Sync" else null
        feedbackSink.show(
            FeedbackMessage(
                id = "combine-track-matching-done",
                title = "Done looking for tracks",
                body = summary,
                closable = true,
                actionLabel = syncLabel,
                onAction = {
                    feedbackSink.dismiss("combine-track-matching-done")
                    syncMatchedTags(tagsInGroup)
                },
                secondaryActionLabel = "Review",
                onSecondaryAction = {
                    feedbackSink.dismiss("combine-track-matching-done")
                    _tagEvents.tryEmit(targetTag)
                    openCombinedReview(linkGroupId)
                },
                intent = intent,
                destination = FeedbackDestination.Banner,
            )
        )
    }

    /**
     * A source counts as matched if any match in the whole repository map has a match for it, not
     * only matches of this group, and tags from other sources are not synced.
     */
    private fun syncMatchedTags(tagList: List<Tag>) {
        val matchedSourceIds = matchesByKey.value.values
            .filter { it.status.hasMatch }
            .map { it.key.sourceId }
            .toSet()
        for (tag in tagList.filter { it.source.source.id in matchedSourceIds }) {
            syncService.syncTag(tag)
        }
    }
}
