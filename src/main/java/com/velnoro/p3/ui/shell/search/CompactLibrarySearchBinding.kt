/*
 * Binds the compact library search UI to a search store from a composition local, and returns null
 * when none is provided. The saved query and filter drive a debounced store search, and a blank
 * query clears the results at once. Results count only when they match the trimmed query. They are
 * turned into rows, thumbnails and a search model that includes playback state, and returned
 * together with callbacks for query, filter, selection, playback and thumbnails.
 */
package com.velnoro.p3.ui.shell.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.mobile.ui.shell.host.LocalOnCopy
import com.velnoro.mobile.ui.shell.host.LocalOnEvent
import kotlinx.coroutines.delay

/**
 * Defaults to null, so screens that never provide search dependencies get no compact search at
 * all.
 */
internal val LocalSearchDeps = staticCompositionLocalOf<CompactLibrarySearchDeps?> { null }

private const val CompactSearchQueryDebounceMs = 250L

@Composable
fun rememberCompactLibrarySearch(uiModel: com.velnoro.ui.shell.compact.select.CompactSelectUiModel): com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchArgs? {
    val d = LocalSearchDeps.current ?: return null
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf(com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchFilter.All) }
    // The tracks filter lists many results, the other filters only a short preview.
    val pageSize = if (filter.value == com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchFilter.Tracks) 200 else 5
    // Keyed on query, page size and deps, so each keystroke restarts the effect and cancels the
    // pending delay; a search runs only after 250 ms without further changes.
    LaunchedEffect(query.value, pageSize, d) {
        val current = query.value
        if (current.isBlank()) {
            d.store.clearResults()
        } else {
            delay(CompactSearchQueryDebounceMs)
            d.store.search(query = query.value, limit = pageSize)
        }
    }
    val results by d.store.state.collectAsState()
    // Results only count once they belong to the current (trimmed) query.
    val activeResults = results.takeIf { query.value.isNotBlank() && it.query == query.value.trim() }
    val matches = activeResults?.tracks.orEmpty()
    val libraryCount = activeResults?.total
    val trackState = d.trackState
    val playback = com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot(trackState.appServices)
    // Rows and callbacks refer to tracks by idText of their id, so this map is the lookup for
    // every id-based callback below; an id not in the current results is ignored.
    val tracksById = remember(matches) { matches.associateBy { idText(it.id) } }
    val thumbnailsById = remember(tracksById) {
        tracksById.mapValues { (_, track) ->
            com.velnoro.p3.domain.images.ImageItemFactory.create(track)
        }
    }
    val playingId = playback.trackId.takeIf { playback.isPlaying }
    val loadingId = playback.trackId.takeIf { playback.isLoading }
    val selectedTrackPick = filter.value
    // trackSearchPending is true while a non-blank query has no matching results yet, for example
    // during the debounce window.
    val searchModel = remember(uiModel, query.value, selectedTrackPick, matches, libraryCount, playingId, loadingId) {
        com.velnoro.mobile.ui.shell.host.searchLibrary(
            state = uiModel,
            query = query.value,
            filter = selectedTrackPick,
            trackResults = toSearchRows(
                tracks = matches,
                nowPlaying = playingId,
                loading = loadingId,
                limit = pageSize
            ),
            trackCount = libraryCount ?: 0,
            trackSearchPending = query.value.isNotBlank() && activeResults == null
        )
    }
    val onEvent = LocalOnEvent.current
    val onCopy = LocalOnCopy.current
    return com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchArgs(
        uiModel = searchModel,
        onQueryChange = {
            if (it.isBlank()) {
                // Clearing the query also resets the filter to All, so the next search starts with
                // the five-item preview.
                filter.value = com.velnoro.app.ui.shell.compact.library.CompactLibrarySearchFilter.All
            }
            query.value = it
        },
        onFilterChange = { filter.value = it },
        onTrack = { id ->
            tracksById[id]?.let {
                trackState.tracksNavigator.selectTrackIds(setOf(it.id))
                onEvent?.invoke(it.id)
            }
        },
        onTogglePlay = { id ->
            tracksById[id]?.let { track ->
                val app = trackState.appServices
                // A different track, or the same one with playback not open, is started fresh. The
                // same open track is paused or resumed only when it can toggle in place; otherwise
                // the tap does nothing. Unplayable tracks are ignored.
                val sameTrack = playback.trackId == track.id
                if (track.isPlayable) {
                    when {
                        !sameTrack || !playback.isPlaybackOpen -> app.playTrack(track)
                        playback.canToggleInPlace -> app.togglePlayPause()
                    }
                }
            }
        },
        content = { id, modifier ->
            thumbnailsById[id]?.let { item ->
                com.velnoro.player.ui.components.RemoteOrFileImage(
                    item = item,
                    modifier = modifier,
                    scale = androidx.compose.ui.layout.ContentScale.Crop,
                    qualityTier = 168
                )
            }
        },
        onCopyTrackId = onCopy
    )
}
