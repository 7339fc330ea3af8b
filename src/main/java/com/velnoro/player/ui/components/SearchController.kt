package com.velnoro.player.ui.components

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.tangle.platform.SearchPlatform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs a track search on [SearchPlatform] and exposes its progress as [state].
 *
 * [search] accumulates matches progressively while collecting the platform flow:
 *  - On each emitted match: state →
 *    `TrackSearchResults(owner, Success(matches, isComplete = false))`.
 *  - On normal completion: `TrackSearchResults(owner, Success(matches, isComplete = true))`
 *    if any matches were found, otherwise `NotFound`.
 *  - On [CancellationException]: re-throw only.
 *  - On any other exception: the same as normal completion, using the matches
 *    collected so far.
 */
public class SearchController(
    private val platform: SearchPlatform,
    private val analytics: AnalyticsTracker,
) {
    private val _state: MutableStateFlow<TrackSearchResults> = MutableStateFlow(TrackSearchResults.EMPTY)

    /** The current search state. */
    public val state: StateFlow<TrackSearchResults> = _state.asStateFlow()

    /**
     * _pendingResult is never written here, so it always holds null.
     */
    private val _pendingResult: MutableStateFlow<Any?> = MutableStateFlow(null)

    private val pendingResult: StateFlow<Any?> = _pendingResult.asStateFlow()

    /**
     * SupervisorJob means one failed search does not cancel the scope, so later searches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /**
     * Cancels any running search and launches a search for [track],
     * publishing its progress to [state].
     */
    public fun search(track: Track2): Unit {
        // Cancelling first means an earlier search can no longer overwrite state once this new one
        // has published its owner.
        job?.cancel()
        val owner = buildEntry(track)

        // Pre-populate results to avoid flashing "Searching" if we already have data.
        val currentState = _state.value
        // Keeps the previous matches on screen only when the same owner already has a non-empty
        // Success; otherwise the state drops to Searching.
        val alreadyHas = currentState.owner == owner && hasResults(currentState.state)

        if (!alreadyHas) {
            _state.value = TrackSearchResults(
                owner = owner,
                state = SearchState.Searching,
            )
        }

        job = scope.launch {
            val matches = mutableListOf<SearchMatch>()
            try {
                // Each emission publishes a copy of the list, so collectors never share the list
                // that is still being appended to.
                platform.search(track).collect { matched ->
                    matches.add(matched)
                    // Emit Success incrementally (isComplete = false) so the UI
                    // can show partial results while the search runs.
                    _state.value = TrackSearchResults(owner = owner, state = SearchState.Success(matches = matches.toList(), isComplete = false))
                }
                // A finished search with zero matches is reported as NotFound, never as an empty
                // terminal Success.
                if (matches.isNotEmpty()) {
                    _state.value = TrackSearchResults(owner = owner, state = SearchState.Success(matches = matches.toList(), isComplete = true))
                } else {
                    _state.value = TrackSearchResults(owner = owner, state = SearchState.NotFound)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from search or dismiss ends the coroutine without
                // publishing a terminal or NotFound state.
                throw e
            } catch (e: Exception) {
                // An error ends the search with whatever matches were collected so far.
                if (matches.isNotEmpty()) {
                    // The error path mirrors normal completion, so one match collected before a
                    // failure still gives a terminal Success with that one match.
                    _state.value = TrackSearchResults(owner = owner, state = SearchState.Success(matches = matches.toList(), isComplete = true))
                } else {
                    _state.value = TrackSearchResults(owner = owner, state = SearchState.NotFound)
                }
            }
        }
    }

    /**
     * Clears state to EMPTY even when no search is running, so the panel resets unconditionally.
     */
    public fun dismiss() {
        job?.cancel()
        job = null
        _state.value = TrackSearchResults.EMPTY
    }
}

/** Builds the owner entry for [track]; tracks with a negative id are keyed by their sources. */
internal fun buildEntry(track: Track2): TrackSearchOwner =
    TrackSearchOwner(track.id, if (track.id < 0L) sourceKey(track) else null)

/**
 * Searching, NotFound and an empty Success all count as having no results.
 */
private fun hasResults(state: SearchState): Boolean =
    state is SearchState.Success && state.matches.isNotEmpty()

/**
 * Computes a stable, sorted key from the track's sources: sorts the source list
 * by `(type name, source id, idAtSource)` then joins them with `|`.
 */
public fun sourceKey(track: Track2): String =
    track.sources.sortedWith(
        compareBy<TrackSource>({ it.source.type.name }, { it.source.id }, { it.idAtSource }),
    ).joinToString("|") { source ->
        "${source.source.type.name}:${source.source.id}:${source.idAtSource}"
    }
