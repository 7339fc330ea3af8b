/*
 * Drives the phone search screen from a query string. After typing pauses for 400 ms, the query
 * becomes a submitted search. That search starts a preview search and a library search for it.
 * Results arriving in the preview view model's player state are gathered into keyed rows, using
 * one merge rule for the first five seconds and another after. Library tracks, those rows and a
 * playback snapshot are combined into one UI model for CompactSearchScreen. The screen's actions
 * are routed back to the preview view model, the library search view model, the tracks navigator
 * or the app services.
 */
package com.velnoro.p3.ui.shell.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.core.Track2
import com.velnoro.player.ui.components.RemoteOrFileImage
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot
import com.velnoro.playback.ui.screens.tracks.table.resolvePlayback
import com.velnoro.p3.ui.shell.compact.search.CompactSearchAction
import com.velnoro.p3.ui.shell.compact.search.CompactSearchFilter
import com.velnoro.p3.ui.shell.compact.search.CompactSearchScreen
import com.velnoro.mobile.ui.shell.host.LocalOpenTrackFromUnifiedSearch
import kotlinx.coroutines.delay

/**
 * Search Everywhere host for phone: renders [CompactSearchScreen] from the preview search and
 * library search flows.
 */
@Composable
internal fun CompactSearchEverywhereHost(
  initialQuery: String,
  resetKey: Int = 0,
  preview: PreviewViewModel,
  changeReview: SearchEverywhereViewModel,
  deps: TracksScreenDependencies,
) {
  // Both saved values are keyed on resetKey, so a new resetKey drops the saved query and starts
  // again from initialQuery, and the filter goes back to All.
  var query by rememberSaveable(resetKey) { mutableStateOf(initialQuery) }
  var filter by rememberSaveable(resetKey) { mutableStateOf(CompactSearchFilter.All) }
  // Plain remember, not saveable, so the submitted search is lost on recreation and is set again
  // once the debounce below reruns.
  var submitted by remember { mutableStateOf<SubmittedSearch?>(null) }

  val searchState by preview.playerState.collectAsState()
  val selectedTrack by preview.state.collectAsState()
  val librarySearch by changeReview.state.collectAsState()

  val playback = rememberLibraryPlaybackSnapshot(deps.appServices)
  val openTrack = LocalOpenTrackFromUnifiedSearch.current

  // Debounced remote search; the search state at submit time is kept as the baseline.
  LaunchedEffect(query, preview, changeReview) {
    // A blank query cancels everything at once, with no debounce, so clearing the field never
    // leaves older results on screen.
    if (query.isBlank()) {
      preview.stopPlayback()
      changeReview.clearResults()
      submitted = null
      return@LaunchedEffect
    }
    // Each keystroke changes query and restarts this effect, which cancels the pending delay, so
    // only a query left unchanged for 400 ms is submitted.
    delay(400L)
    submitted = SubmittedSearch(query, preview.playerState.value)
    preview.playPreview(query)
  }

  // Library search for the submitted query; the Library filter asks for more rows.
  val libraryQuery = submitted?.query
  // The key is the boolean, not the filter itself, so moving between two filters other than
  // Library does not search again. Only entering or leaving Library does, which switches the limit
  // between 200 and 5.
  LaunchedEffect(libraryQuery, filter == CompactSearchFilter.Library, changeReview) {
    if (libraryQuery == null) return@LaunchedEffect
    changeReview.search(libraryQuery, if (filter == CompactSearchFilter.Library) 200 else 5)
  }

  var rows by remember { mutableStateOf(emptyList<KeyedSearchResult>()) }
  // Set five seconds after a query is submitted; switches how incoming rows are merged.
  var rowsSettled by remember { mutableStateOf(false) }

  val rowsQuery = submitted?.query
  LaunchedEffect(rowsQuery) {
    // Runs on every new submitted query, so rows from the previous query are dropped before any
    // new results merge in.
    rows = emptyList()
    rowsSettled = false
    if (rowsQuery == null) return@LaunchedEffect
    delay(5000L)
    rowsSettled = true
  }

  // Restarts when the player state, the submitted query or the settled flag changes.
  LaunchedEffect(searchState, rowsQuery, rowsSettled) {
    val current = submitted
    // Only merge once the search state is no longer the one captured at submit time.
    if (current == null || current.stateAtSubmit === searchState) return@LaunchedEffect
    val incoming = resultsOf(searchState)
    rows = if (rowsSettled) mergeResults(rows, incoming) else orderedResults(rows, incoming)
  }

  val resultsByKey = remember(rows) { resultsById(rows) }

  // Library results only count while they belong to the current query.
  val library = librarySearch.takeIf { it.query == query.trim() }
  // The comparison trims the query, so a library result for "abc" still shows while the field
  // holds "abc ".
  val libraryTracks = library?.tracks ?: emptyList()
  val libraryTotal = library?.total ?: 0
  val libraryHasMore = library?.loadingMore ?: false

  // Rows refer to library tracks by the text form of their id, so the same key finds the track
  // again when an action comes back.
  val tracksByKey = remember(libraryTracks) { libraryTracks.associateBy { idText(it.id) } }
  val artworkByKey = remember(tracksByKey) { tracksByKey.mapValues { (_, track) -> ImageItemFactory.forTrack(track) } }

  // A current track counts as playing or buffering only while the matching flag is set, so a
  // paused track gets neither marker.
  val playingId = playback.trackId?.takeIf { playback.isPlaying }
  val bufferingId = playback.trackId?.takeIf { playback.isLoading }

  // True from the first keystroke until the debounce submits that exact text.
  val pending = isSearchPending(query, submitted, searchState)
  val uiModel = remember(
    searchState,
    query,
    selectedTrack,
    pending,
    libraryTracks,
    libraryTotal,
    libraryHasMore,
    playback,
    rows,
    rowsSettled,
    filter,
  ) {
    buildUiModel(
      query,
      searchState,
      selectedTrack,
      pending,
      toSearchRows(libraryTracks, playingId, bufferingId, if (filter == CompactSearchFilter.Library) 200 else 5),
      rows,
      playback,
      rowsSettled,
      libraryTotal,
      libraryHasMore,
      filter,
    )
  }

  // Resolves a result key and a source name to the result and its match for that source.
  val matchFor = { key: String, sourceName: String ->
    resultsByKey[key]?.let { result ->
      result.matches.entries.firstOrNull { it.key.name == sourceName }?.let { result to it.value }
    }
  }

  // A non-playable track is ignored. A current, open track toggles in place when the playback
  // allows it. It does nothing when the playback does not allow toggling. Any other playable track
  // starts from the beginning.
  val onTrackClick = { track: Track2 ->
    val player = deps.appServices
    val isCurrent = playback.trackId == track.id
    if (track.isPlayable) {
      if (isCurrent && playback.isPlaybackOpen && playback.canToggleInPlace) {
        player.togglePlayPause()
      } else if (!isCurrent || !playback.isPlaybackOpen) {
        player.playTrack(track)
      }
    }
  }

  CompactSearchScreen(
    uiModel,
    onAction = { action ->
      when (action) {
        is CompactSearchAction.QueryChanged -> query = action.query
        is CompactSearchAction.FilterChanged -> filter = action.filter
        // A result's preview: its best source plays, or stops when it is the one playing.
        is CompactSearchAction.TogglePreview -> resultsByKey[action.key]?.let { preview.togglePreview(it) }
        is CompactSearchAction.SaveSource -> resultsByKey[action.key]?.let { preview.saveSearchResult(it) }
        is CompactSearchAction.PlaySource -> {
          // The match is not played while the playback snapshot resolves its source as Loading, so
          // repeated taps do not restart it.
          matchFor(action.key, action.source)?.let { (_, match) ->
            if (playback.resolvePlayback(null, MatchArtworks.trackSourceOf(match)) != SourcePlayback.Loading) {
              preview.playMatch(match)
            }
          }
        }
        is CompactSearchAction.OpenSource -> {
          matchFor(action.key, action.source)?.let { (_, match) -> MatchOpenCallback(preview)(match) }
        }
        is CompactSearchAction.OpenLibraryTrack -> {
          tracksByKey[action.key]?.let { track ->
            deps.tracksNavigator.selectTrackIds(setOf(track.id))
            // The selection is set before the open callback runs. When no open callback is
            // provided, the track is still selected.
            openTrack?.invoke(track.id)
          }
        }
        is CompactSearchAction.ToggleLibraryPlayback -> {
          tracksByKey[action.key]?.let { onTrackClick(it) }
        }
      }
    },
    libraryArtwork = { key, modifier ->
      artworkByKey[key]?.let { RemoteOrFileImage(it, modifier, ContentScale.Crop, 168) }
    },
  )
}

/** A query typed but not yet submitted (the submit waits for typing to pause) shows no older results. */
private fun isSearchPending(query: String, submitted: SubmittedSearch?, state: SearchState): Boolean =
  query.isNotBlank() && submitted?.query != query
