/*
 * Drives the library duplicate screen. It exposes paged merge suggestions enriched with track
 * details and optional audio verdicts, counts of pending suggestions per confidence tier, scan
 * progress and the last scan time. It runs scans, batch and single merges, dismissals and
 * keep-separate choices against the repositories. Counts from three repository observers are held
 * back from the screen while either a local scan (non-null _scanProgress) or an external scan
 * (isScanning) is active, and each scan end publishes the newest value. A keep-separate choice
 * registers an undo action whose label the dismiss-undo path tries first.
 */
package com.velnoro.dedupe.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.feedback.FeedbackDestination
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.merge.AudioVerdictSource
import com.velnoro.p3.domain.merge.MergeRuleSource
import com.velnoro.p3.domain.merge.SuggestionRepository
import com.velnoro.p3.domain.undo.UndoRepository
import com.velnoro.p3.domain.undo.UndoableAction
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * When audioVerdictSource is null, no suggestion carries an audio verdict. scanningSource reports
 * scans that were not started here and is read through isScanning.
 */
class LibrarySettingsViewModel(
    private val trackRepository: TagRepository,
    private val confidenceCalculator: MergeRuleSource,
    private val suggestionRepository: SuggestionRepository,
    private val preferences: PreferencesRepository,
    private val appConfig: PlayerViewModel,
    private val feedbackSink: FeedbackSink,
    private val undoRepository: UndoRepository,
    private val analytics: AnalyticsTracker,
    private val libraryStatusSource: SourceObserver,
    private val audioVerdictSource: AudioVerdictSource?,
    private val scanningSource: Flow<Boolean>,
) : ViewModel() {

    /**
     * Null when no scan started here is running; otherwise it holds the latest fraction from the
     * scan callback, starting at 0. runLibraryScan uses a non-null value as its lock, and the
     * counts collector uses it to hold back counts.
     */
    private val _scanProgress = MutableStateFlow<Float?>(null)
    val scanProgress: StateFlow<Float?> = _scanProgress.asStateFlow()

    /**
     * True while autoMerge or mergeSelected runs. Both return early when it is set, and their
     * finally blocks clear it even when the merge throws or is cancelled.
     */
    private val _mergeInProgress = MutableStateFlow(false)
    val mergeInProgress: StateFlow<Boolean> = _mergeInProgress.asStateFlow()

    /**
     * Emits a suggestion id after a keep-separate choice is undone. The one-slot buffer lets
     * tryEmit succeed without suspending while one event waits for a collector; if that slot is
     * full, tryEmit returns false and the event is lost.
     */
    private val _keepSeparateUndoEvents = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val keepSeparateUndoEvents: SharedFlow<Long> = _keepSeparateUndoEvents

    // Last scan time
    private val _lastScanTime = MutableStateFlow<Instant?>(
        preferences.lastScanTimeMillis()?.let { Instant.fromEpochMilliseconds(it) }
    )
    /**
     * Seeded from the stored millisecond timestamp, or null if none is stored; runLibraryScan
     * updates it after persisting the new time.
     */
    val lastScanTime: StateFlow<Instant?> = _lastScanTime.asStateFlow()

    // Auto-merge toggle state
    private val autoMergeEnabled: StateFlow<Boolean> = preferences.autoMerge.stateIn(
        viewModelScope, SharingStarted.Eagerly, preferences.autoMergeDefault
    )
    /**
     * Seeded once from preferences; nothing in this class writes it afterwards.
     */
    private val _autoMergeToggleState = MutableStateFlow(preferences.autoMergeEnabled)
    private val autoMergeToggleState: StateFlow<Boolean> = _autoMergeToggleState.asStateFlow()

    // Merge suggestions as PagingData, mapped to UI models with track info and audio verdicts.
    val mergeSuggestions: Flow<PagingData<MergeSuggestionUiModel>> = suggestionRepository.suggestions { suggestions ->
        val trackIds = suggestions.flatMap { listOf(it.trackAId, it.trackBId) }
        // Fetches every referenced track in one call; ids missing from the result reach
        // buildMergeSuggestionTrackInfo as null. The mapping runs on Dispatchers.Default through
        // flowOn, and cachedIn keeps loaded pages in viewModelScope so that new collectors reuse
        // them.
        val tracksById = trackRepository.getTracksByIds(trackIds)
        // Without a verdict source the map is empty, so every audio field is null. The lookup key
        // is the ordered pair in A, B order.
        val verdicts = audioVerdictSource?.verdicts() ?: emptyMap()

        // scorePercent truncates and clamps: a score of 0.876 gives 87, 1.2 gives 100, and -0.1
        // gives -10, clamped to 0.
        suggestions.map { entity ->
            MergeSuggestionUiModel(
                suggestionId = entity.suggestionId,
                trackA = buildMergeSuggestionTrackInfo(entity.trackAId, tracksById[entity.trackAId]),
                trackB = buildMergeSuggestionTrackInfo(entity.trackBId, tracksById[entity.trackBId]),
                score = entity.score,
                scorePercent = (entity.score * 100).toInt().coerceIn(0, 100),
                audio = verdicts[entity.trackAId to entity.trackBId],
            )
        }
    }.flowOn(Dispatchers.Default).cachedIn(viewModelScope)

    /**
     * Kept hot from construction and reads 0 until the repository emits.
     */
    private val suggestionCount: StateFlow<Int> = suggestionRepository.observePendingCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * 0.9 is the same cutoff that autoMerge filters on and that the high tier uses.
     */
    private val autoMergeableCount: StateFlow<Int> = suggestionRepository.observeAutoMergeableCount(threshold = 0.9)
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Pending suggestion counts per confidence tier. */
    data class ConfidenceCounts(val high: Int, val medium: Int, val low: Int)

    /**
     * combine waits until all three counters have emitted once, so the value stays at all zeros
     * until then. Tiers: high from the 0.9 threshold, medium from the 0.7 to 0.9 range, low from
     * the 0.5 to 0.7 range.
     */
    private val _confidenceCountsSource: StateFlow<ConfidenceCounts> = combine(
        suggestionRepository.observeAutoMergeableCount(threshold = 0.9),
        suggestionRepository.observePendingCountInRange(lo = 0.7, hi = 0.9),
        suggestionRepository.observePendingCountInRange(lo = 0.5, hi = 0.7),
    ) { high, medium, low -> ConfidenceCounts(high, medium, low) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ConfidenceCounts(0, 0, 0))

    /**
     * The published counts, seeded from the source. They change only at points that first check
     * that no scan is running.
     */
    private val _confidenceCounts = MutableStateFlow(_confidenceCountsSource.value)
    val confidenceCounts: StateFlow<ConfidenceCounts> = _confidenceCounts.asStateFlow()

    /**
     * Written on every source emission by the first init collector, and read when a scan ends so
     * that held-back counts can be published.
     */
    private var latestConfidenceCounts: ConfidenceCounts = _confidenceCountsSource.value

    /**
     * False until scanningSource emits. It is separate from _scanProgress, which only covers scans
     * started here.
     */
    val isScanning: StateFlow<Boolean> = scanningSource
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Keep this block below isScanning and the other properties: Kotlin runs initializers in
     * order, and these collectors read those properties as soon as they start.
     */
    init {
        viewModelScope.launch {
            _confidenceCountsSource.collect { counts ->
                latestConfidenceCounts = counts
                // Example: counts move from (3,1,0) to (5,1,0) during a scan.
                // latestConfidenceCounts becomes (5,1,0), but the screen keeps (3,1,0) until a
                // scan end publishes the newer value.
                if (_scanProgress.value == null && !isScanning.value) {
                    _confidenceCounts.value = counts
                }
            }
        }
        viewModelScope.launch {
            // drop(1) discards the observer's first emission, so only later library changes
            // trigger a refresh. A change that arrives during a scan is ignored here, and the
            // isScanning collector refreshes when scanning stops.
            libraryStatusSource
                .observe(defaultTopics)
                .drop(1)
                .collect {
                    // Skip refreshing while a scan is running
                    if (!isScanning.value) {
                        refreshSuggestions()
                    }
                }
        }
        viewModelScope.launch {
            // A StateFlow hands a new collector its current value first, and drop(1) skips that
            // value. When scanning turns false, the held counts are released unless a local scan
            // still holds _scanProgress; in that case runLibraryScan's finally block releases
            // them.
            isScanning
                .drop(1)
                .collect { scanning ->
                    if (!scanning) {
                        if (_scanProgress.value == null) {
                            _confidenceCounts.value = latestConfidenceCounts
                        }
                        refreshSuggestions()
                    }
                }
        }
    }

    fun startScan() {
        runLibraryScan()
    }

    fun autoMerge() {
        if (_mergeInProgress.value) return
        viewModelScope.launch {
            _mergeInProgress.value = true
            try {
                // A limit of Int.MAX_VALUE loads every pending suggestion, and the 0.9 score
                // filter is applied here in memory.
                val candidates = suggestionRepository
                    .getPendingSuggestions(limit = Int.MAX_VALUE)
                    .filter { it.score >= 0.9 }
                val total = candidates.size
                // This first message counts candidates before stale ones are dropped. The next
                // progress message restarts the denominator at the number of pairs actually built.
                feedbackSink.send(
                    FeedbackMessage(
                        anchorKey = "library-auto-merge",
                        title = "Merging duplicates",
                        isLoading = true,
                        progress = 0f,
                        statusText = "0 / $total",
                        destination = FeedbackDestination.Snackbar,
                    )
                )
                // Each candidate is re-read by id because it may have been merged, dismissed or
                // kept separate since the list was loaded. A missing suggestion or a missing track
                // skips that candidate.
                val pairs = candidates.mapNotNull { s ->
                    val latest = suggestionRepository.findPendingSuggestionById(s.suggestionId)
                        ?: return@mapNotNull null
                    val trackA = trackRepository.getTrackById(latest.trackAId) ?: return@mapNotNull null
                    val trackB = trackRepository.getTrackById(latest.trackBId) ?: return@mapNotNull null
                    // The track with the higher rank is kept, and a tie keeps the smaller id: A
                    // with id 12 and B with id 7, both at rank 3, keep 7. mergeSelected and
                    // onMergeSuggestion repeat this rule, so change all three together.
                    val keepId = when {
                        trackA.rank > trackB.rank -> latest.trackAId
                        trackB.rank > trackA.rank -> latest.trackBId
                        else -> minOf(latest.trackAId, latest.trackBId)
                    }
                    listOf(latest.trackAId, latest.trackBId) to keepId
                }
                sendAutoMergeFeedback("Merging duplicates", 0, pairs.size)

                // mergeTracksBatch reports completed and total through the callback. Its return
                // value, not pairs.size, is reported as the merged count.
                val mergedCount = trackRepository.mergeTracksBatch(pairs) { completed, total ->
                    sendAutoMergeFeedback("Merging duplicates", completed, total)
                }
                refreshSuggestions()
                // Uses the same library-auto-merge anchor key as the progress messages, and sets
                // isLoading to false.
                feedbackSink.send(
                    FeedbackMessage(
                        anchorKey = "library-auto-merge",
                        title = mergedMessage(mergedCount),
                        isLoading = false,
                        isSuccess = true,
                        dismissOnInteraction = false,
                        intent = FeedbackIntent.Library,
                        destination = FeedbackDestination.Snackbar,
                    )
                )
                analytics.track(
                    "library.auto_merge_completed",
                    mapOf("merged_count" to mergedCount),
                )
            } finally {
                _mergeInProgress.value = false
            }
        }
    }

    /**
     * Follows the autoMerge flow with caller-chosen ids and no score filter. It shares the same
     * anchor key and mergeInProgress flag and differs only in its analytics event.
     */
    fun mergeSelected(suggestionIds: List<Long>) {
        if (_mergeInProgress.value) return
        viewModelScope.launch {
            _mergeInProgress.value = true
            try {
                val total = suggestionIds.size
                feedbackSink.send(
                    FeedbackMessage(
                        anchorKey = "library-auto-merge",
                        title = "Merging duplicates",
                        isLoading = true,
                        progress = 0f,
                        statusText = "0 / $total",
                        destination = FeedbackDestination.Snackbar,
                    )
                )
                val pairs = suggestionIds.mapNotNull { id ->
                    val latest = suggestionRepository.findPendingSuggestionById(id)
                        ?: return@mapNotNull null
                    val trackA = trackRepository.getTrackById(latest.trackAId) ?: return@mapNotNull null
                    val trackB = trackRepository.getTrackById(latest.trackBId) ?: return@mapNotNull null
                    val keepId = when {
                        trackA.rank > trackB.rank -> latest.trackAId
                        trackB.rank > trackA.rank -> latest.trackBId
                        else -> minOf(latest.trackAId, latest.trackBId)
                    }
                    listOf(latest.trackAId, latest.trackBId) to keepId
                }
                sendAutoMergeFeedback("Merging duplicates", 0, pairs.size)

                val mergedCount = trackRepository.mergeTracksBatch(pairs) { completed, total ->
                    sendAutoMergeFeedback("Merging duplicates", completed, total)
                }
                refreshSuggestions()
                feedbackSink.send(
                    FeedbackMessage(
                        anchorKey = "library-auto-merge",
                        title = mergedMessage(mergedCount),
                        isLoading = false,
                        isSuccess = true,
                        dismissOnInteraction = false,
                        intent = FeedbackIntent.Library,
                        destination = FeedbackDestination.Snackbar,
                    )
                )
                analytics.track(
                    "library.merge_all_until_completed",
                    mapOf("merged_count" to mergedCount),
                )
            } finally {
                _mergeInProgress.value = false
            }
        }
    }

    /**
     * Merges one suggestion using the same keep rule, without the mergeInProgress guard, feedback
     * messages or a suggestion refresh. It returns silently if the suggestion or either track is
     * gone.
     */
    fun onMergeSuggestion(suggestionId: Long) {
        viewModelScope.launch {
            val suggestion = suggestionRepository.findPendingSuggestionById(suggestionId) ?: return@launch
            val trackA = trackRepository.getTrackById(suggestion.trackAId) ?: return@launch
            val trackB = trackRepository.getTrackById(suggestion.trackBId) ?: return@launch
            val keepId = when {
                trackA.rank > trackB.rank -> suggestion.trackAId
                trackB.rank > trackA.rank -> suggestion.trackBId
                else -> minOf(suggestion.trackAId, suggestion.trackBId)
            }
            trackRepository.mergeTracks(listOf(suggestion.trackAId, suggestion.trackBId), keepId)
            analytics.track("library.suggestion_merged")
        }
    }

    fun onDismissSuggestion(suggestionId: Long) {
        viewModelScope.launch {
            // Timestamps are epoch milliseconds, as they are in the other dismissal and restore
            // calls.
            val now = Clock.System.now().toEpochMilliseconds()
            suggestionRepository.dismissSuggestion(suggestionId, now)
            analytics.track("library.suggestion_dismissed")
        }
    }

    fun onUndoDismissSuggestion(suggestionId: Long) {
        viewModelScope.launch {
            // This entry point also undoes keep-separate. If undoRepository reports true for this
            // suggestion's keep-separate label, that action did the restore and nothing more
            // happens here; otherwise the suggestion is restored as an undone dismissal.
            if (undoRepository.undo(keepSeparateUndoLabel(suggestionId))) return@launch
            val now = Clock.System.now().toEpochMilliseconds()
            suggestionRepository.restoreSuggestion(suggestionId, now)
            analytics.track("library.suggestion_dismiss_undone")
        }
    }

    fun onKeepSeparate(suggestionId: Long) {
        viewModelScope.launch {
            val now = Clock.System.now().toEpochMilliseconds()
            suggestionRepository.keepSuggestionSeparate(suggestionId, now)
            // Registered only after the keep-separate state is saved. Its label must match
            // keepSeparateUndoLabel so that onUndoDismissSuggestion can find it.
            undoRepository.offer(
                object : UndoableAction {
                    override val label: String = keepSeparateUndoLabel(suggestionId)
                    override val title: String = "Keep tracks separate"

                    // Returns true at once. undoKeepSeparate launches its own coroutine, so the
                    // restore may finish after undo() has returned.
                    override suspend fun undo(): Boolean {
                        undoKeepSeparate(suggestionId)
                        return true
                    }
                }
            )
            analytics.track("library.suggestion_kept_separate")
        }
    }

    // --- Private helpers ---

    private fun refreshSuggestions() {
        // Shared by the init collectors, scans and batch merges.
        suggestionRepository.refresh()
    }

    private fun runLibraryScan() {
        // _scanProgress acts as the lock: it stays non-null from the moment the coroutine sets it
        // to 0 until the finally block, so a call made in that window returns at once.
        if (_scanProgress.value != null) return // lock against concurrent scans
        viewModelScope.launch {
            _scanProgress.value = 0f
            try {
                // Each reported progress value goes straight into the public scanProgress.
                val result = confidenceCalculator.scan { progress ->
                    _scanProgress.value = progress
                }

                // Publish the latest counts unless a scan is still running
                if (!isScanning.value) {
                    // _scanProgress is still non-null at this point, so the counts collector is
                    // holding values back; this publishes whatever arrived during the scan.
                    _confidenceCounts.value = latestConfidenceCounts
                }

                // Record scan time
                val now = Clock.System.now()
                // The time is persisted before the in-memory state is updated.
                preferences.setLastScanTime(now.toEpochMilliseconds())
                _lastScanTime.value = now

                // Refresh suggestion list
                refreshSuggestions()

                // Count pending suggestions for the summary message
                val finalCount = suggestionRepository.getPendingSuggestions(Int.MAX_VALUE).size
                // finalCount covers every pending suggestion, not only the new ones: 4 older plus
                // 2 new gives "6 duplicates found".
                val message = if (finalCount == 0) {
                    "No duplicates found"
                } else {
                    "$finalCount duplicates found"
                }
                // A nonzero count sends the LibraryMerges intent, and zero sends Library.
                feedbackSink.send(
                    FeedbackMessage(
                        anchorKey = "library-scan",
                        title = message,
                        isSuccess = true,
                        dismissOnInteraction = false,
                        intent = if (finalCount == 0) FeedbackIntent.Library else FeedbackIntent.LibraryMerges,
                    )
                )

                analytics.track(
                    "library.scan_completed",
                    mapOf(
                        "new_suggestions" to result.newSuggestions,
                        "auto_mergeable" to result.autoMergeable,
                    ),
                )
            } finally {
                // Clearing progress releases the lock and lets the counts collector publish again.
                // Counts that arrived after the earlier publish, or all of them if the scan threw,
                // are published now unless an external scan is running.
                _scanProgress.value = null
                // Counts that arrived after the publish above were held back: publish them now.
                if (!isScanning.value) _confidenceCounts.value = latestConfidenceCounts
            }
        }
    }

    /**
     * Suggestion 42 gives "library-keep-separate:42". onKeepSeparate and onUndoDismissSuggestion
     * must both build this exact label.
     */
    private fun keepSeparateUndoLabel(suggestionId: Long): String {
        return "library-keep-separate:$suggestionId"
    }

    /**
     * The id is emitted only after the restore and refresh calls return.
     */
    private fun undoKeepSeparate(suggestionId: Long) {
        viewModelScope.launch {
            val now = Clock.System.now().toEpochMilliseconds()
            suggestionRepository.restoreSuggestion(suggestionId, now)
            suggestionRepository.refresh()
            _keepSeparateUndoEvents.tryEmit(suggestionId)
            analytics.track("library.suggestion_keep_separate_undone")
        }
    }

    /**
     * Progress is completed divided by max(total, 1): 3 of 8 gives 0.375, and a total of 0 gives 0
     * rather than a division by zero.
     */
    private fun sendAutoMergeFeedback(title: String, completed: Int, total: Int) {
        feedbackSink.send(
            FeedbackMessage(
                anchorKey = "library-auto-merge",
                title = title,
                isLoading = true,
                progress = completed.toFloat() / total.coerceAtLeast(1),
                statusText = "$completed / $total",
                destination = FeedbackDestination.Snackbar,
            )
        )
    }

    /**
     * Final title for both batch merge paths: a count of 5 gives "5 duplicates merged".
     */
    private fun mergedMessage(count: Int): String {
        return "$count duplicates merged"
    }

}
