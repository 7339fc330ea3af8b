package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.filterstate.buildSavedPayload
import com.velnoro.app.ui.screens.tracks.ContextPendingChanges
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksScreenStateFactory
import com.velnoro.app.ui.shell.compact.explore.CompactSortDirection
import com.velnoro.app.ui.shell.compact.explore.CompactSortOptionUiModel
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.p3.ui.support.formatCount
import kotlinx.datetime.LocalDate

/*
 * Formatting + small-domain decisions for the context bar. Everything here
 * is pure Kotlin — no Compose, no UI side effects.
 *
 * The helpers fall into five buckets:
 *
 * - Source-changelog summaries — sourceSummary + sourceStatusMessage
 *   shape the "N changes in M sources" caption.
 * - Sort-dropdown mapping — toCompactSortColumns, sortByColumn,
 *   withSortDirection translate the SortState into the compact dropdown
 *   UI model + back.
 * - Count / empty-state labels — postCountText, resultCountLabel,
 *   primaryCountText format the "N posts" / "0 tracks" texts.
 * - Filter-bar affordances — filterBarLabels, appliedFilterIds,
 *   countActiveFilters decide which buttons render + what they label.
 * - Filter-bar visibility decisions — isFilterVisible,
 *   hasAnyVisibleFilter, filterButtonOutcome, shouldShowEmptyHint,
 *   shouldAutoOpenBar gate when the filter bar renders + what tap does.
 *
 * Plus copy helpers (showTracksLabel, pluralize, pluralizeMatches)
 * and state shapers (toBarState, groupFilterColumns, datePresets).
 */

/** "N changes in M sources" caption, or the sync status when nothing changed. */
fun sourceSummary(
    sources: List<SourceInfo>,
    sourceList: ContextPendingChanges,
): String {
    // A source counts toward M when its own pending count is positive. The total in the next line
    // is summed over every source.
    val changed = sources.filter { info -> sourceList.sumPendingChanges(sources) { it.source == info.source } > 0 }
    val changes = sourceList.sumPendingChanges(sources) { true }
    return when {
        // For example, 3 changes spread over 2 sources gives "3 changes in 2 sources", and 1
        // change in 1 source gives "1 change in 1 source".
        changes > 0 -> "$changes ${pluralize("change", changes)} in ${changed.size} ${pluralize("source", changed.size)}"
        sourceList.anyInterrupted(sources) { true } -> "Interrupted"
        sourceList.anyUncounted(sources) { true } -> "Looking for changes…"
        else -> "No changes"
    }
}

/** UI-model mapping of [SortState] into the compact dropdown list. */
fun toCompactSortColumns(sort: SortState): List<CompactSortOptionUiModel> =
    sortColumns.map { (key, label, kind) ->
        CompactSortOptionUiModel(
            id = key,
            label = label,
            direction = if (sort.column == key) sort.direction.toCompactDirection() else CompactSortDirection.None,
            ascendingLabel = kind.ascendingLabel(),
            descendingLabel = kind.descendingLabel(),
            descendingFirst = kind.descendingFirst(),
        )
    }

/** Column-pick semantics — re-selecting the active column is a no-op. */
fun sortByColumn(sort: SortState, column: String): SortState {
    // Re-picking the active column keeps its current direction. A column whose direction is NONE
    // is set up again as a fresh pick.
    if (sort.column == column && sort.direction != SortDirection.NONE) return sort
    // A key missing from sortColumns falls back to Text, so it starts in the direction that Text
    // starts with.
    val kind = sortColumns.firstOrNull { it.first == column }?.third ?: CompactSortKind.Text
    return SortState(
        column = column,
        direction = if (kind.descendingFirst()) SortDirection.DESCENDING else SortDirection.ASCENDING,
    )
}

/** Set the active column's direction. No-op when no column is active. */
fun withSortDirection(sort: SortState, ascending: Boolean): SortState {
    // With no column, or with direction NONE, a direction tap is ignored, so a sort is never
    // switched on by direction alone.
    if (sort.column == null || sort.direction == SortDirection.NONE) return sort
    return sort.copy(
        direction = if (ascending) SortDirection.ASCENDING else SortDirection.DESCENDING,
    )
}

/** Format a count as "N post(s)". */
fun postCountText(count: Long): String = if (count == 1L) "1 post" else "${formatCount(count)} posts"

/**
 * Resolve the label rendered in the filter-row count slot — the filtered
 * post count when local filter text is set, otherwise the match count in
 * posts, otherwise the given result count.
 */
fun resultCountLabel(
    localFilterText: String,
    matchCount: Long?,
    filteredCount: Int,
    resultCount: String?,
): String? = when {
    // Local filter text takes priority even when matchCount is set.
    localFilterText.isNotBlank() -> postCountText(filteredCount.toLong())
    matchCount != null -> postCountText(matchCount)
    else -> resultCount
}

/** First comma-segment of a formatted count, or null when it is empty. */
fun primaryCountText(count: String): String? =
    formatTrackCounts(count).substringBefore(",").trim().takeIf(String::isNotEmpty)

/** Comma-format any 4+-digit whole number in a count string. */
fun formatTrackCounts(value: String): String =
    trackCountRegex.replace(value) { formatCount(it.value.toLong()) }

/** Append "match" / "matches" to a track count. */
fun pluralizeMatches(count: String?): String? =
    count?.let { if (it == "1 track") "$it matches" else "$it match" }

/** Drop "0 hr " prefix from durations under one hour. */
fun stripZeroHours(value: String): String = zeroHourRegex.replace(value, "$1")

/** formatTrackCounts + stripZeroHours run as one canonicalisation pass. */
fun normalizeCountText(value: String): String = stripZeroHours(formatTrackCounts(value))

/**
 * Wording rule for the compact "Show …" pill, with a bare "Show tracks"
 * fallback and "Close" for an empty result.
 */
fun showTracksLabel(primaryCount: String?): String = when (primaryCount) {
    // A null value here means primaryCountText found no non-empty first segment.
    null -> "Show tracks"
    "0 tracks" -> "Close"
    else -> "Show $primaryCount"
}

/**
 * Filter-bar Clear/Reset button + dot-separated label.
 * Clean — "[filter] *  Clear"; edited — "Edited · [filter] *  Reset + Save".
 */
fun filterBarLabels(
    edited: Boolean,
    hasLocalFilter: Boolean,
    buttonLabel: String?,
): FilterBarLabels? {
    // Without a local filter there is no Clear/Reset pair to show.
    if (!hasLocalFilter) return null
    return if (edited) {
        // listOfNotNull drops a null buttonLabel, which leaves just "Edited".
        FilterBarLabels(
            label = listOfNotNull("Edited", buttonLabel).joinToString(DOT_SEPARATOR),
            buttonLabel = "Reset",
            action = "Save",
        )
    } else {
        FilterBarLabels(
            label = buttonLabel.orEmpty(),
            buttonLabel = "Clear",
            action = "Save as filter",
        )
    }
}

/**
 * Set of FilterRow ids that the active saved filter has already applied,
 * so they can be hidden from the filter bar. Each saved row matches at
 * most one filter row; row ids are ignored in the comparison.
 */
fun appliedFilterIds(
    rows: List<FilterRowUi>,
    savedFilterPayload: SavedUiFilterPayload?,
    hasOrGroups: Boolean,
): Set<String> {
    // When OR groups exist, no row is treated as already applied, so every row stays on the bar.
    if (hasOrGroups) return emptySet()
    val payload = savedFilterPayload ?: return emptySet()
    if (payload.rows.isEmpty()) return emptySet()
    // Saved rows carry no row id, so rows match by content alone. The list is mutable so a saved
    // row can be used up once it has matched.
    val remainingPayloadRows = payload.rows.toMutableList()
    val applied = mutableSetOf<String>()
    rows.forEach { row ->
        val payloadRow = buildSavedPayload(listOf(row)).rows.singleOrNull() ?: return@forEach
        // remove deletes only one equal element, so each saved row can mark at most one filter row
        // as applied. For example, saved rows [A, A] against filter rows [A, A, A] mark two ids as
        // applied, and the third A still counts as active.
        if (remainingPayloadRows.remove(payloadRow)) applied += row.rowId
    }
    return applied
}

/** Active-filter count: rows not already applied, plus advanced rows and grouped rows. */
fun countActiveFilters(
    state: FilterUiState,
    appliedFilterIds: Set<String>,
): Int =
    state.filterRows.count { it.rowId !in appliedFilterIds } +
        state.advancedFilterRows.size +
        state.advancedFilterGroups.sumOf { it.rows.size }

/**
 * "Change filters" empty-hint visibility guard — renders only when the
 * primary count is "0 tracks", the search query is blank, a filter is
 * active, and the visible track count is positive.
 */
fun shouldShowEmptyHint(
    primaryCountText: String?,
    searchText: String,
    hasActiveFilter: Boolean,
    visibleTrackCount: Int,
): Boolean =
    primaryCountText == "0 tracks" && searchText.isBlank() && hasActiveFilter && visibleTrackCount > 0

/** Bucket the flat FilterColumn catalogue into named groups for the picker. */
fun groupFilterColumns(columns: List<FilterColumn>): List<CompactFilterFieldGroup> {
    // Track and Music groups keep the order of trackColumns and musicColumns, not the order of the
    // catalogue.
    val metadata = pickColumns(columns, trackColumns)
    val audioFeatures = pickColumns(columns, musicColumns)
    // Any column in neither list falls into Library in catalogue order. Groups left empty are
    // dropped below.
    val others = columns.filter { it.id !in trackColumns && it.id !in musicColumns }
    return listOf(
        CompactFilterFieldGroup("Track", metadata),
        CompactFilterFieldGroup("Music", audioFeatures),
        CompactFilterFieldGroup("Library", others),
    ).filter { it.columns.isNotEmpty() }
}

/** Build the four canonical date chips for the Date picker. */
fun datePresets(todayDate: LocalDate): List<CompactDatePreset> {
    // "This year" runs from 1 January of the current year up to today inclusive. "Last year"
    // covers the whole previous calendar year.
    val startOfYear = LocalDate(todayDate.year, 1, 1)
    val startOfPreviousYear = LocalDate(todayDate.year - 1, 1, 1)
    val endOfPreviousYear = LocalDate(todayDate.year - 1, 12, 31)
    return listOf(
        CompactDatePreset(label = "Last 7 days", operator = FilterOperator.Within, value = "7:Day"),
        CompactDatePreset(label = "Last 30 days", operator = FilterOperator.Within, value = "30:Day"),
        CompactDatePreset(
            label = "This year",
            operator = FilterOperator.Between,
            value = "${startOfYear.displayDate()}..${todayDate.displayDate()}",
        ),
        CompactDatePreset(
            label = "Last year",
            operator = FilterOperator.Between,
            value = "${startOfPreviousYear.displayDate()}..${endOfPreviousYear.displayDate()}",
        ),
    )
}

/** Shape the scope-sidebar sync context into the compact header's props. */
internal fun toBarState(sync: ContextSyncActivity, showStatusText: Boolean): CompactHeaderSyncState =
    CompactHeaderSyncState(
        canSync = showStatusText && !sync.blocked,
        inProgress = sync.inProgress,
        restoring = sync.restoring,
    )

/**
 * Read the sync activity of the current scope from the sidebar. The row
 * key is "source:all" for all sources, otherwise [rowId]; playlist scopes
 * also consult their "source:<type>" mode row.
 */
fun computeSidebarState(
    scope: TrackScope,
    rowId: String,
    sidebarState: SidebarState,
): ContextSyncActivity {
    // A sidebar that is not Ready yields the default activity values.
    if (sidebarState !is SidebarState.Ready) {
        return ContextSyncActivity()
    }
    // The all-sources scope always reads the fixed "source:all" row and ignores rowId.
    val key = if (scope == TrackScope.AllSources) "source:all" else rowId
    val tagScope = scope as? TrackScope.PlaylistScope
    val modeRowId = tagScope?.let { "source:" + SourceKeys.scopeTypeKey(it.tag.source.source.type) }
    val itemVisible = sidebarState.isItemVisible(key)
    // The mode row is consulted only when the scope's own row is not visible, and only for
    // playlist scopes.
    val modeSelectable = !itemVisible && modeRowId != null && sidebarState.isItemSelectable(modeRowId)
    // blocked holds only when the own row is hidden and the mode row of a playlist scope is
    // currently syncing.
    return ContextSyncActivity(
        inProgress = itemVisible || modeSelectable,
        restoring = sidebarState.isItemSelectable(key) || modeSelectable,
        blocked = !itemVisible && modeRowId != null && modeRowId in sidebarState.syncingItemIds,
    )
}

/**
 * Filter-button tap dispatcher: closes the bar when it is visible, opens
 * it when it has at least one visible field, otherwise opens the field picker.
 */
fun filterButtonOutcome(
    filterBarVisible: Boolean,
    visibleFieldCount: Int,
): CompactFilterButtonOutcome = when {
    // Closing takes priority, so a tap on a visible bar always closes it, whatever the field
    // count.
    filterBarVisible -> CompactFilterButtonOutcome.CloseBar
    visibleFieldCount > 0 -> CompactFilterButtonOutcome.OpenBar
    else -> CompactFilterButtonOutcome.OpenFieldPicker
}

/** A row renders only if its value check passes for its column. */
fun isFilterVisible(filter: FilterRowUi, columns: List<FilterColumn>): Boolean {
    // Columns passed in take precedence over the catalogue lookup.
    val column = columns.firstOrNull { it.id == filter.columnId }
        ?: FilterColumnCatalog.findColumn(filter.columnId)
    // A row whose column cannot be found anywhere still counts as visible.
    return column == null || filter.isFilled(column)
}

/**
 * An open picker counts as a visible filter even when no rows exist.
 */
fun hasAnyVisibleFilter(
    rows: List<FilterRowUi>,
    columns: List<FilterColumn>,
    pickerOpen: Boolean,
): Boolean = pickerOpen || rows.any { isFilterVisible(it, columns) }

/**
 * Auto-open the quick-filter bar when it is enabled but not visible, there
 * are matches, and no field is visible yet.
 */
fun shouldAutoOpenBar(
    matchCount: Int,
    visibleFieldCount: Int,
    filterBarEnabled: Boolean,
    filterBarVisible: Boolean,
): Boolean = filterBarEnabled && !filterBarVisible && matchCount > 0 && visibleFieldCount == 0

// ----- compact-only summary helpers (no Compose) -----

private fun SortDirection.toCompactDirection(): CompactSortDirection = when (this) {
    SortDirection.NONE -> CompactSortDirection.None
    SortDirection.ASCENDING -> CompactSortDirection.Ascending
    SortDirection.DESCENDING -> CompactSortDirection.Descending
}

/**
 * Plurals are formed only by appending "s", so this suits regular nouns such as change and source.
 */
private fun pluralize(noun: String, count: Int): String =
    if (count == 1) noun else "${noun}s"

fun sourceStatusMessage(
    trackScope: TrackScope,
    sourceHidden: Boolean,
    sources: List<SourceInfo>,
    sourceList: ContextPendingChanges,
    isImporting: Boolean,
): String? {
    // A hidden source suppresses the message for every scope.
    if (sourceHidden) return null
    return when (trackScope) {
        TrackScope.AllSources -> if (isImporting) "Importing…" else sourceSummary(sources, sourceList)
        is TrackScope.SourceScope -> {
            when {
                isImporting -> "Importing…"
                else -> {
                    changeMessage(
                        changeCount = sourceList.sumPendingChanges(sources) { sourceMatchesKey(it.source, trackScope.sourceName) },
                        interrupted = sourceList.anyInterrupted(sources) { sourceMatchesKey(it.source, trackScope.sourceName) },
                        looking = sourceList.anyUncounted(sources) { sourceMatchesKey(it.source, trackScope.sourceName) },
                    )
                }
            }
        }
        is TrackScope.PlaylistScope -> {
            // Library playlists never show a change status.
            if (trackScope.tag.source.source.type == SourceType.LIBRARY) null
            else {
                when {
                    isImporting -> "Importing…"
                    else -> {
                        val tagKey = TracksScreenStateFactory.tagKey(trackScope.tag)
                        // A tag with no entry in tagChangesByKey reads as zero changes.
                        val count = sourceList.tagChangesByKey[tagKey] ?: 0
                        changeMessage(
                            changeCount = count,
                            interrupted = sourceList.isTagInterrupted(trackScope.tag),
                            looking = sourceList.isTagPending(trackScope.tag),
                        )
                    }
                }
            }
        }
        TrackScope.HiddenTracks -> null
        is TrackScope.CapturedScope -> null
    }
}

/** Whether [source] is the source a source scope names by [name] (its source key). */
private fun sourceMatchesKey(source: Source, name: String): Boolean =
    SourceKeys.keyOf(source) == SourceKeys.normalize(name)

private fun changeMessage(changeCount: Int, interrupted: Boolean, looking: Boolean): String =
    when {
        // The priority matches sourceSummary: a positive count beats interrupted, and interrupted
        // beats looking.
        changeCount > 0 -> "$changeCount ${pluralize("change", changeCount)}"
        interrupted -> "Interrupted"
        looking -> "Looking for changes…"
        else -> "No changes"
    }

/** Columns of [columns] whose ids appear in [ids], in the order of [ids]. */
private fun pickColumns(columns: List<FilterColumn>, ids: List<FilterColumnId>): List<FilterColumn> =
    ids.mapNotNull { id -> columns.firstOrNull { it.id == id } }

/** dd/MM/yyyy. */
private fun LocalDate.displayDate(): String =
    dayOfMonth.toString().padStart(2, '0') + "/" +
        monthNumber.toString().padStart(2, '0') + "/" +
        year.toString().padStart(4, '0')

// ----- constants -----

private const val DOT_SEPARATOR: String = " · "

/**
 * Matches runs of 4 or more digits only when followed by " track" or " tracks". For example,
 * "12345 tracks" gets comma-formatted, while "999 tracks" and other units are left as they are.
 */
private val trackCountRegex = Regex("""\b\d{4,}(?= tracks?\b)""")

/**
 * "0 hr 12 min" becomes "12 min". "10 hr 5 min" is left alone because the word boundary must come
 * before the 0.
 */
private val zeroHourRegex = Regex("""\b0 hr (\d+ min)""")

// key, label, kind
private val sortColumns: List<Triple<String, String, CompactSortKind>> = listOf(
    Triple("title", "Title", CompactSortKind.Text),
    Triple("artist", "Artist", CompactSortKind.Text),
    Triple("album", "Album", CompactSortKind.Text),
    Triple("addedAt", "Added on", CompactSortKind.Date),
    Triple("releaseDate", "Release date", CompactSortKind.Date),
    Triple("bpm", "BPM", CompactSortKind.Number),
    Triple("key", "Key", CompactSortKind.Number),
    Triple("starRating", "Rating", CompactSortKind.Number),
    Triple("duration", "Duration", CompactSortKind.Number),
    Triple("comments", "Comment", CompactSortKind.Text),
)

/**
 * The order of this list and musicColumns sets the order of fields within their picker group.
 */
private val trackColumns = listOf(
    FilterColumnId.Title,
    FilterColumnId.Artist,
    FilterColumnId.Album,
    FilterColumnId.Duration,
    FilterColumnId.ReleaseDate,
    FilterColumnId.Label,
    FilterColumnId.Comments,
    FilterColumnId.Type,
)

private val musicColumns = listOf(
    FilterColumnId.Bpm,
    FilterColumnId.Key,
    FilterColumnId.Genres,
    FilterColumnId.StarRating,
    FilterColumnId.Color,
)
