/*
 * Adds the library search results to a lazy list: a horizontally scrollable row of filter chips,
 * then either a no-match message or sections for lists, tracks and sources, depending on the
 * selected filter. All state is read from args.uiModel. Chip taps and section "See all" actions
 * both go through args.onFilterChange. List and source rows navigate via onNavigate, while track
 * rows call the track callbacks in args. Item keys carry a per-section prefix, so an id shared by
 * a list and a source still yields distinct keys.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.p3.ui.shell.compact.search.CompactLibraryTrackResultRow

/**
 * Items are emitted in order: filters first, then either the no-match item or the sections.
 */
public fun LazyListScope.compactLibrarySearchResults(
  args: CompactLibrarySearchArgs,
  onNavigate: (CompactDestination) -> Unit,
) {
  val state = args.uiModel
  item(key = "search-filters") {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
      modifier = Modifier
          .horizontalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
      // One chip per filter entry, in declaration order. A chip shows as selected when it equals
      // the current filter.
      for (filter in CompactLibrarySearchFilter.entries) {
        TangleChip(
          label = filter.label,
          selected = filter == state.filter,
          onClick = { args.onFilterChange(filter) },
          showClose = false,
          testTag = CompactLibrarySearchTags.searchFilterTag(filter),
        )
      }
    }
  }

  // The filter row is emitted before this check, so it stays visible when nothing matches. The
  // early return keeps every section header out of the list.
  if (state.isEmpty()) {
    item(key = "search-none") {
      CompactLibrarySearchNoMatches(args)
    }
    return
  }

  // Lists are hidden only under the Tracks filter and tracks only under the Lists filter. Sources
  // are gated on All further down.
  val showLists = state.filter != CompactLibrarySearchFilter.Tracks
  val showTracks = state.filter != CompactLibrarySearchFilter.Lists
  val isAllFilter = state.filter == CompactLibrarySearchFilter.All

  if (showLists && state.lists.isNotEmpty()) {
    // Under All, the title is plain and a "See all" action appears when more results exist. For
    // example, listsTotal 12 with 5 shown gives "See all 12". Under the Lists filter, the title
    // carries the count instead, such as "12 lists".
    val title = if (isAllFilter) "Lists" else countLabel(state.listsTotal, "list")
    val actionLabel = if (isAllFilter) seeAllLabel(state.listsTotal, state.lists.size) else null
    item(key = "search-lists-header") {
      CompactSectionHeader(
        title = title,
        actionLabel = actionLabel,
        onActionClick = { args.onFilterChange(CompactLibrarySearchFilter.Lists) },
        actionTestTag = CompactLibrarySearchTags.seeAllTag(CompactLibrarySearchFilter.Lists),
      )
    }
    // Compose lazy lists need unique keys, so itemId values must not repeat within state.lists.
    itemsIndexed(state.lists, key = { index, item -> "search-list:${item.itemId}" }) { index, item ->
      CompactLibraryRow(
        row = item,
        showDivider = index > 0,
        onClick = { onNavigate(item.destination) },
      )
    }
  }

  // The section is also shown while tracks are loading with none yet, so the header appears before
  // results arrive.
  if (showTracks && (state.tracks.isNotEmpty() || state.tracksLoading)) {
    // While loading, the title stays "Tracks" rather than a count.
    val title = if (isAllFilter || state.tracksLoading) "Tracks" else countLabel(state.tracksTotal, "track")
    val actionLabel = if (isAllFilter) seeAllLabel(state.tracksTotal, state.tracks.size) else null
    item(key = "search-tracks-header") {
      CompactSectionHeader(
        title = title,
        actionLabel = actionLabel,
        onActionClick = { args.onFilterChange(CompactLibrarySearchFilter.Tracks) },
        actionTestTag = CompactLibrarySearchTags.seeAllTag(CompactLibrarySearchFilter.Tracks),
      )
    }
    // Track results may still be loading; show a placeholder row until they arrive.
    if (state.tracks.isEmpty()) {
      // Given the section condition, an empty track list here means tracksLoading is true.
      item(
        key = "search-tracks-loading",
        content = CompactLibrarySearchComposables.LoadingPlaceholder,
      )
    }
    // Rows pass only the track id to the open, play-toggle and artwork callbacks.
    itemsIndexed(state.tracks, key = { index, track -> "search-track:${track.trackId}" }) { index, track ->
      CompactLibraryTrackResultRow(
        track = track,
        showDivider = index > 0,
        onOpen = { args.onTrack(track.trackId) },
        onTogglePlayback = { args.onTogglePlay(track.trackId) },
        artwork = { modifier -> args.content(track.trackId, modifier) },
      )
    }
  }

  // Sources appear only under the All filter and have no count or "See all" action.
  if (isAllFilter && state.sources.isNotEmpty()) {
    item(
      key = "search-sources-header",
      content = CompactLibrarySearchComposables.SourcesHeader,
    )
    itemsIndexed(state.sources, key = { index, item -> "search-source:${item.itemId}" }) { index, item ->
      CompactLibraryRow(
        row = item,
        showDivider = index > 0,
        onClick = { onNavigate(item.destination) },
      )
    }
  }
}

@Composable
private fun CompactLibrarySearchNoMatches(args: CompactLibrarySearchArgs) {
  // Trimming keeps surrounding whitespace out of both the message and the query passed to
  // onSourceClick.
  val shortQuery = args.uiModel.query.trim()
  Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 32.dp, vertical = 48.dp)
        .testTag("compact-library-search-none"),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TangleText(
      text = "Nothing in your library matches \u201c$shortQuery\u201d",
      modifier = Modifier.fillMaxWidth(),
      style = TangleDesignSystem.typography.body.copy(textAlign = TextAlign.Center),
      color = LibraryColors.textSecondary,
    )
    // Copying to a local lets Kotlin smart-cast it to non-null. The button appears only when a
    // callback is supplied.
    val onSourceClick = args.onSourceClick
    if (onSourceClick != null) {
      TangleButton(
        label = "Search everywhere for \u201c$shortQuery\u201d",
        onClick = { onSourceClick(shortQuery) },
        modifier = Modifier.testTag("compact-library-search-everywhere"),
        leadingIcon = AppIcons.magnifyingGlass,
        trailingIcon = null,
      )
    }
  }
}

/**
 * Pluralises by appending "s": 1 gives "1 track", while 0 gives "0 tracks".
 */
private fun countLabel(count: Int, noun: String): String = if (count == 1) {
  "1 $noun"
} else {
  "$count ${noun}s"
}

/**
 * Returns null when everything is already shown, for example total 3 and shown 3, so the header
 * shows no action.
 */
private fun seeAllLabel(total: Int, shown: Int): String? = if (total > shown) "See all $total" else null
