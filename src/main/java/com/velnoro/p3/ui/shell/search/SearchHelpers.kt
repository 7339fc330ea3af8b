/*
 * Turns search state, keyed remote results and library tracks into a CompactSearchUiModel for the
 * compact search screen. buildUiModel picks a body through buildBody, which maps at most 20 keyed
 * results to rows via buildRows and buildResultRow. It then combines that body with library rows
 * built by toSearchRows and toSearchRow. hasPendingSearch and isResultVisible read the state to
 * decide whether ranking is offered and whether results are shown for the current field text.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.domain.core.LibraryTrack
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchMatchFormat
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.p3.ui.screens.preview.TrackSource as PreviewTrackSource
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback
import com.velnoro.playback.ui.screens.tracks.table.resolvePlayback
import com.velnoro.p3.ui.shell.compact.search.CompactSearchFilter
import com.velnoro.p3.ui.shell.compact.search.CompactSearchUiModel
import com.velnoro.p3.ui.shell.compact.search.SearchBody
import com.velnoro.p3.ui.shell.compact.search.SearchLibraryRowUiModel
import com.velnoro.p3.ui.shell.compact.search.SearchResultPlatformUiModel
import com.velnoro.p3.ui.shell.compact.search.SearchResultRowUiModel
import com.velnoro.app.ui.shell.library.LibraryTrackRowModel
import com.velnoro.app.ui.shell.library.TrackListHelpers

// Search row mapping, ranking, and CompactSearchUiModel assembly.

fun resultsById(keyed: List<KeyedSearchResult>): Map<String, SearchResult> =
  keyed.take(20).associate { it.key to it.result }

/**
 * Fills each field from the result's metadata first, then from the first source match that has a
 * value, and finally from a dash placeholder.
 */
fun buildResultRow(
  resultKey: String,
  result: SearchResult,
  currentSource: PreviewTrackSource,
  snap: LibraryPlaybackSnapshot?,
): SearchResultRowUiModel {
  val primary = SearchMatchSources.bestSource(result)
  // Sorting by type name keeps the order of source icons and platforms fixed across updates.
  val sourceRows = result.matches.entries.sortedBy { it.key.name }
  // With no snapshot, every source is reported as Idle.
  val playbacksByType = sourceRows.associate { (type, match) ->
    type to (snap?.resolvePlayback(null, MatchArtworks.trackSourceOf(match)) ?: SourcePlayback.Idle)
  }
  // isPlaying is suppressed while any source is still loading.
  val anyLoading = playbacksByType.values.any { it == SourcePlayback.Loading }
  val title = result.metadata.title
    ?: result.matches.values.firstNotNullOfOrNull { it.info?.title }
    ?: "—"
  // A blank joined artist list falls back to the first match artist, then to a dash.
  val artists = result.metadata.artists.joinToString(", ").ifBlank {
    result.matches.values.firstNotNullOfOrNull { it.info?.artist }.orEmpty()
  }.ifBlank { "—" }
  val album = result.metadata.album ?: result.matches.values.firstNotNullOfOrNull { it.info?.album } ?: "—"
  // Keeps at most the first four characters, and is empty when there is no release date.
  val year = result.metadata.releaseDate?.take(4).orEmpty()
  val art = result.metadata.albumCoverUrl
    ?: result.matches.values.firstNotNullOfOrNull { it.matchText() }
  return SearchResultRowUiModel(
    resultKey = resultKey,
    title = title,
    artist = artists,
    album = album,
    year = year,
    artUrl = art,
    sourceKinds = sourceRows.map { TrackListHelpers.kindOfType(it.key) },
    canPlay = primary != null,
    isPlaying = primary != null && primary == currentSource && !anyLoading,
    playerPlatforms = sourceRows.map { (type, _) ->
      val kind = TrackListHelpers.kindOfType(type)
      // getValue cannot fail here because playbacksByType was built from the same sourceRows.
      SearchResultPlatformUiModel(
        key = type.name,
        kind = kind,
        label = SourceKindMapper.platformLabel(kind),
        isHiRes = TrackListHelpers.isNotDiscogs(kind),
        playback = playbacksByType.getValue(type),
      )
    },
    hasLoadingPlatform = anyLoading,
  )
}

fun buildBody(
  state: SearchState,
  query: String,
  currentSource: PreviewTrackSource,
  keyed: List<KeyedSearchResult>,
  snap: LibraryPlaybackSnapshot?,
): SearchBody {
  return when (state) {
    // Idle with text in the field shows an empty Ready list rather than the empty-query body.
    SearchState.Idle ->
      if (query.isBlank()) SearchBody.EmptyBody else SearchBody.Ready(emptyList())
    // Failed carries the trimmed query, so "  abc " is shown as "abc".
    SearchState.Empty ->
      SearchBody.Failed(query.trim())
    is SearchState.Searching ->
      SearchBody.Ready(buildRows(keyed, currentSource, snap))
    is SearchState.Results -> {
      val rows = buildRows(keyed, currentSource, snap)
      when {
        // While results are still loading, rows are shown as Ready. Once finished, the flag is
        // true when exactly 20 rows came back, which is the cap in resultsById.
        state.isLoading -> SearchBody.Ready(rows)
        else -> SearchBody.LimitedBody(rows, rows.size == 20)
      }
    }
  }
}

/**
 * Row order follows keyed order, limited by resultsById.
 */
private fun buildRows(
  keyed: List<KeyedSearchResult>,
  currentSource: PreviewTrackSource,
  snap: LibraryPlaybackSnapshot?,
): List<SearchResultRowUiModel> =
  resultsById(keyed).map { (resultKey, result) ->
    buildResultRow(resultKey, result, currentSource, snap)
  }

fun resultsOf(state: SearchState): List<SearchResult> =
  when (state) {
    is SearchState.Results -> state.results
    is SearchState.Searching -> state.results
    // Neither state carries results.
    SearchState.Idle,
    SearchState.Empty,
    -> emptyList()
  }

/**
 * Used only as the artwork fallback when metadata has no cover URL.
 */
private fun SearchMatch.matchText(): String? = SearchMatchFormat.imageUrlOf(this)

/** Whether search results should display for the current field text. */
fun isResultVisible(
  currentQuery: String,
  submittedSearch: SubmittedSearch?,
  state: SearchState,
): Boolean =
  when {
    currentQuery.isBlank() -> false
    // For the query that was submitted, results are shown only while the state is the same
    // instance as at submit time (reference equality).
    submittedSearch != null && submittedSearch.query == currentQuery -> state === submittedSearch.stateAtSubmit
    else -> true
  }

fun buildUiModel(
  query: String,
  state: SearchState,
  currentSource: PreviewTrackSource,
  deferPending: Boolean,
  libraryRows: List<SearchLibraryRowUiModel>,
  keyed: List<KeyedSearchResult>,
  snap: LibraryPlaybackSnapshot?,
  searchDisabled: Boolean,
  libraryTotalCount: Int,
  loadingMore: Boolean,
  libraryFilter: CompactSearchFilter,
): CompactSearchUiModel {
  // A deferred search with text shows an empty Ready body instead of stale results.
  val body =
    if (deferPending && query.isNotBlank()) {
      SearchBody.Ready(emptyList())
    } else {
      buildBody(state, query, currentSource, keyed, snap)
    }
  // Library rows are hidden only when the body is EmptyBody, which means an idle, blank query.
  val rows = if (body == SearchBody.EmptyBody) emptyList() else libraryRows
  val displayBody =
    when {
      // A failed remote search is shown as an empty limited list when library rows exist, so the
      // library matches are not hidden behind a failure message.
      body is SearchBody.Failed && rows.isNotEmpty() ->
        SearchBody.LimitedBody(emptyList(), false)
      else ->
        body
    }
  return CompactSearchUiModel(
    query = query,
    body = displayBody,
    libraryRows = rows,
    libraryTotalCount =
      when {
        // The total is never below the number of rows shown: a count of 3 with 5 rows reports 5.
        rows.isEmpty() -> 0
        else -> maxOf(libraryTotalCount, rows.size)
      },
    isLoadingMore = loadingMore && rows.isNotEmpty(),
    libraryFilter = libraryFilter,
    rankingAvailable = query.isNotBlank() && hasPendingSearch(state) && !searchDisabled,
  )
}

/**
 * True while a search runs or results are still streaming in.
 */
fun hasPendingSearch(state: SearchState): Boolean =
  state is SearchState.Searching || (state is SearchState.Results && state.isLoading)

// -- Library rows --

fun idText(id: Long): String = id.toString()

/**
 * Blank artists become a dash, and a row that is loading is never marked as playing.
 */
fun toSearchRow(
  row: LibraryTrackRowModel,
  isPlaying: Boolean,
  isLoading: Boolean,
): SearchLibraryRowUiModel {
  val id = idText(row.trackId)
  return SearchLibraryRowUiModel(
    trackId = id,
    title = row.title,
    artist = row.artist.ifBlank { "—" },
    sourceKinds = row.sources,
    hasArt = row.artwork != null,
    canPlay = row.canPlay,
    isPlaying = isPlaying && !isLoading,
    isLoading = isLoading,
  )
}

/**
 * Maps only the first limit tracks. A null nowPlaying or loading id matches no track.
 */
fun toSearchRows(
  tracks: List<LibraryTrack>,
  nowPlaying: Long?,
  loading: Long?,
  limit: Int,
): List<SearchLibraryRowUiModel> =
  tracks.take(limit).map { t ->
    val vm = TrackListHelpers.buildTrackUiModel(t)
    toSearchRow(
      row = vm,
      isPlaying = nowPlaying != null && t.id == nowPlaying,
      isLoading = loading != null && t.id == loading,
    )
  }
