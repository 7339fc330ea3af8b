/*
 * Pure helpers that turn tracks-screen inputs into string keys, a section heading and one combined
 * UI state, keeping nothing between calls, so they can be called in any order. The key helpers
 * join a source's type name and id with colons, and tag keys add the tag source id. So a tag's key
 * always begins with its source's key. sectionTitle picks a heading by TrackScope, and source
 * scopes fall back through several lookups. buildUiState only copies fields from five sub-states
 * into one TracksScreenUiState.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.capture.CaptureLabelFormatter
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.platform.sync.SyncState

/** Builds the tracks screen's state: its keys, its section title and the whole [TracksScreenUiState]. */
object TracksScreenStateFactory {
    // Pure helpers that assemble [TracksScreenUiState].

    internal fun syncProgressPercent(state: SyncState?): Int? {
      // Only a QueuedState yields a number, with a negative percent clamped to 0 (for example -5
      // becomes 0); a queued state with no percent, any other state, or a null state gives null.
      return when (state) {
        is SyncState.QueuedState -> state.progressPercent?.coerceAtLeast(0)
        else -> null
      }
    }

    /**
     * Builds "typeName:sourceId:tagSourceId"; for example a source of type FOO with id 7 and a tag
     * source id of 3 gives "FOO:7:3".
     */
    internal fun tagSourceKey(source: TagSource): String =
        "${source.source.type.name}:${source.source.id}:${source.id}"

    /**
     * Same first two parts as tagSourceKey, so a tag key for this source is this key plus a colon
     * and the tag source id.
     */
    fun sourceKey(source: Source): String = "${source.type.name}:${source.id}"

    /**
     * Tags sharing one TagSource get equal keys.
     */
    fun tagKey(tag: Tag): String = tagSourceKey(tag.source)

    @Suppress("ReturnCount")
    fun sectionTitle(
        scope: TrackScope,
        savedFilter: SavedFilter?,
        selectedSourceName: String?,
        tags: List<Tag>,
        folders: List<LibraryFolder>,
    ): String =
        when (scope) {
          TrackScope.AllSources ->
              when {
                // With a saved filter, the selected source name wins over the filter's name, and
                // "Library" is used only if both are null; with no saved filter the title is
                // always "Library".
                savedFilter != null -> {
                  val title = selectedSourceName ?: savedFilter.name
                  title ?: "Library"
                }
                else -> "Library"
              }
          is TrackScope.CapturedScope -> scope.provider?.let(CaptureLabelFormatter::providerLabel) ?: "Captured"
          // A captured scope with no provider, or whose provider label is null, falls back to
          // "Captured".
          TrackScope.HiddenTracks -> "Hidden tracks"
          is TrackScope.PlaylistScope -> scope.tag.name
          is TrackScope.SourceScope ->
              scope.childKey?.let { childKey ->
                when {
                  // Folder child keys carry a payload after this prefix; any other child key is
                  // matched against tags through TagKeys.childKey.
                  childKey.startsWith("source-child:folder:") -> {
                    val payload = childKey.removePrefix("source-child:folder:")
                    // Takes the text after the first colon, or the whole payload if it has none:
                    // "a:b:c" gives "b:c", "42" gives "42".
                    val folderId = payload.substringAfter(':', payload)
                    folders.firstOrNull {
                      // A folder matches only if its source type name equals the scope's source
                      // name and its id at the source equals the parsed id; no match gives null
                      // and falls through to the source-level lookups below.
                      it.source.type.name == scope.sourceName && it.idAtSource == folderId
                    }?.name
                  }
                  else ->
                      tags
                          .firstOrNull { TagKeys.childKey(it) == childKey }
                          ?.name
                }
              }
                  ?: SourceKeys.sourceIdFromName(scope.sourceName)
                      ?.let { sourceId ->
                        tags
                            .firstOrNull {
                              // Reached when there is no child key or no child match: the first
                              // OpenSubsonic tag source whose id equals the id parsed from the
                              // scope name supplies its display name, and
                              // SourceKeys.displayNameFor is the last fallback.
                              it.source.source.id == sourceId &&
                                  it.source.source is Source.OpenSubsonic
                            }
                            ?.source
                            ?.source
                            ?.displayName
                      }
                  ?: SourceKeys.displayNameFor(scope.sourceName)
        }

    /**
     * Sort state and column specs come from the column state, not the search state;
     * filterExposureRevision is not passed, so it keeps its default of 0.
     */
    fun buildUiState(
        searchState: TracksSearchState,
        selectionState: TracksSelectionUiState,
        catalogState: TracksCatalogMetaState,
        columnState: TracksColumnState,
        toolbarState: TracksFilterToolbarUiState,
    ): TracksScreenUiState =
        TracksScreenUiState(
            searchQuery = searchState.searchQuery,
            debouncedQuery = searchState.debouncedQuery,
            sortState = columnState.sortState,
            combinedFilter = searchState.combinedFilter,
            queryStats = searchState.queryStats,
            selectedTrackIds = selectionState.selectedTrackIds,
            selectedPlaylistOccurrenceKeys = selectionState.selectedPlaylistOccurrenceKeys,
            savedFilters = catalogState.savedFilters,
            currentFilter = selectionState.currentFilter,
            currentFilterTitle = selectionState.currentFilterTitle,
            allTags = catalogState.allTags,
            columnSpecs = columnState.columnSpecs,
            hasAnyTracksInDb = catalogState.hasAnyTracksInDb,
            trackAttributePresence = columnState.trackAttributePresence,
            searchPhaseState = searchState.searchPhaseState,
            canCreatePlaylists = catalogState.canCreatePlaylists,
            filterSourceNames = catalogState.filterSourceNames,
            selectedSourceName = selectionState.selectedSourceName,
            selectedSourceChildKey = selectionState.selectedSourceChildKey,
            expandedSourceNames = catalogState.expandedSourceNames,
            hasActiveFilters = toolbarState.hasActiveFilters,
            isFilterDirty = toolbarState.isFilterDirty,
            canSaveFilter = toolbarState.canSaveFilter,
            canResetFilter = toolbarState.canResetFilter,
            canOverwriteCurrentFilter = toolbarState.canOverwriteCurrentFilter,
        )
}
