package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.trackmatch.ui.shell.combine.rememberCombineReviewMatching

/**
 * Loads the tracks of a combine suggestion's lists and sets up the combine
 * matching for its review.
 */
@Composable
fun rememberCombineSuggestionReview(
    key: String,
    candidates: List<CombineListCandidate>,
    expandedInitial: Boolean,
    loader: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    callbacks: CombineReviewCallbacks?,
): CombineReviewState {
    val items = remember(key) { mutableStateOf<List<CombineListTrack>>(emptyList()) }
    val ready = remember(key) { mutableStateOf(true) }
    // Keyed on the set of ids, so reordering the candidates does not restart the load.
    val ids = candidates.map { it.id }.toSet()
    LaunchedEffect(key, ids) {
        ready.value = true
        items.value = loader(candidates)
        ready.value = false
    }

    // Once shown expanded from the start, the review stays expanded.
    val expanded = remember(key) { mutableStateOf(expandedInitial) }
    // Only a true value is copied over; a later false never collapses a review already expanded.
    LaunchedEffect(expandedInitial) { if (expandedInitial) expanded.value = true }
    val loading = expandedInitial || expanded.value
    val combineConfig = rememberCombineReviewMatching(
        callbacks,
        // Expanded reviews use the combined key, collapsed previews the suggestion key.
        if (loading) toCombinedKey(key) else toSuggestionKey(key),
        candidates,
    )
    // Collapsed reviews get an empty handle set, which keeps the refresh effect's keys unchanged
    // while collapsed.
    val handles =
        if (loading) collectCombineHandles(items.value, candidates, combineConfig)
        else emptySet()
    // Restarts when the handle set changes, so each change in the matching's states triggers
    // another load while expanded.
    LaunchedEffect(key, loading, ready.value, handles) {
        // Skipped while collapsed or while the flag set during the first load is still true.
        if (!loading || ready.value) return@LaunchedEffect
        // Refresh the tracks' availability from a fresh load while expanded.
        items.value = mergeSyncedTracks(items.value, loader(candidates))
    }
    return CombineReviewState(items.value, ready.value, combineConfig)
}

/**
 * The review's handle set: for every track and candidate list, the matching
 * key when the matching holds a state for it.
 */
private fun collectCombineHandles(
    tracks: List<CombineListTrack>,
    candidates: List<CombineListCandidate>,
    matching: CombineReviewMatching,
): Set<MatchKey> {
    val result = LinkedHashSet<MatchKey>()
    for (track in tracks) {
        result.addAll(
            candidates.mapNotNull { candidate ->
                matching.findKey(track, candidate.sourceInstanceId)?.takeIf { it in matching.states }
            },
        )
    }
    return result
}

/**
 * Copies each freshly loaded track's available sources onto the current
 * track with the same track id; other tracks stay as they are.
 */
fun mergeSyncedTracks(
    current: List<CombineListTrack>,
    fresh: List<CombineListTrack>,
): List<CombineListTrack> {
    // Tracks without an id are left out, so current tracks without an id stay unchanged; with
    // duplicate ids the last fresh track wins.
    val byId = fresh.filter { it.trackId != null }.associateBy { it.trackId }
    return current.map { track ->
        val matching = track.trackId?.let { byId[it] } ?: return@map track
        // Only the available sources are taken from the fresh track; everything else of the
        // current track is kept.
        track.copy(
            availableSources = matching.availableSources,
        )
    }
}
