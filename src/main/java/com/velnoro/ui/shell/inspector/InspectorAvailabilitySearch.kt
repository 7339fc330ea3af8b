/*
 * Connects the inspector to a SearchController. The composable collects the controller's state,
 * starts a search for the selected track or dismisses the search when no track is selected, and
 * returns stateFor that track. The other helpers turn a SearchState into display values:
 * deduplicated, ordered matches, whether a search is still running, a not-found message, and the
 * text shown when adding a match fails.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.Track2
import com.velnoro.player.ui.components.SearchController
import com.velnoro.player.ui.components.SearchState
import com.velnoro.player.ui.components.sourceKey
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.AddFailure

@Composable
fun rememberInspectorAvailability(controller: SearchController, track: Track2?): SearchState {
    val results by controller.state.collectAsState()
    // Keying on both id and sourceKey relaunches the effect when either one changes; a null track
    // gives a null key, so clearing the selection also relaunches the effect to dismiss.
    val searchKey = remember(track) { track?.let { it.id to sourceKey(it) } }
    // Restart when the selected track changes.
    LaunchedEffect(searchKey) { if (track == null) controller.dismiss() else controller.search(track) }
    return results.stateFor(track)
}

internal fun describeAddFailure(match: SearchMatch, failure: AddFailure): String =
    when (failure) {
        is AddFailure.AlreadyOnTrack -> "This ${match.sourceType.displayName} item is already on another track"
        AddFailure.CouldNotAdd -> "Could not add ${match.sourceType.displayName} to track"
    }

/**
 * The matches of a successful search, deduped by source type and server, and sorted by
 * source type, then by server host.
 */
internal fun distinctSortedMatches(state: SearchState): List<SearchMatch> =
    (state as? SearchState.Success)
        ?.matches
        ?.distinctBy { it.sourceType to (it as? SearchMatch.OpenSubsonicMatch)?.source?.id }
        ?.sortedWith(
            compareBy(
                { it.sourceType.ordinal },
                { (it as? SearchMatch.OpenSubsonicMatch)?.source?.host ?: "" },
            ),
        )
        ?: emptyList()

internal fun isSearching(state: SearchState): Boolean =
    when (state) {
        // Idle counts as searching, the same as Searching.
        SearchState.Idle,
        SearchState.Searching,
        -> true
        is SearchState.Success -> !state.isComplete
        SearchState.NotFound -> false
    }

internal fun notFoundMessage(state: SearchState): String? =
    when (state) {
        // A complete Success with no matches gets the same text, while an empty Success that is
        // still in progress returns null.
        SearchState.NotFound -> "Not found on other platforms"
        is SearchState.Success -> if (state.isComplete && state.matches.isEmpty()) "Not found on other platforms" else null
        else -> null
    }
