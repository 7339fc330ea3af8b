/*
 * Builds the library's context bar for previews and assembles pieces of it. A sample composable
 * fills ContextBar with fixed identity and metadata text and no-op callbacks. ContextMetaBars
 * stacks a metadata row above an optional search-and-filter slot. A private top-row helper passes
 * its parameters to ContextBarTopRowContent inside a full-width box. None of these functions holds
 * state; they only pass values and callbacks down.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.library.LibraryVisualization

/**
 * Uses fixed sample values: an empty query, a zero count, the collapsed state, table
 * visualization, null focus, refresh, extra and meta slots, and a no-op lambda for every callback.
 */
@Composable
fun LibraryContextBarGallerySample(modifier: Modifier = Modifier) {
    ContextBar(
        identity = ContextIdentityModel(
            title = "Title",
            titleSuffix = "+4",
            sources = listOf(SourceKind.Spotify, SourceKind.Soundcloud, SourceKind.Tidal),
            syncLabel = "Sync action",
        ),
        metadata = listOf("12,520 tracks (3d 2h 20m 3s)", "Last synced: 2h ago"),
        searchQuery = "",
        searchFilter = "Search",
        onSearch = {},
        onFilterChanged = {},
        expanded = false,
        count = 0,
        onSort = {},
        searchFocus = null,
        onRefresh = null,
        visualization = LibraryVisualization.Table,
        onVisualizationChange = {},
        modifier = modifier,
        onEmptyAction = {},
        extraContent = null,
        metaContent = null,
    )
}

/**
 * Stacks the metadata strings and the optional menu vertically at full width, with the design
 * system's space8 gap between them.
 */
@Composable
internal fun ContextMetaBars(
    identitySections: List<String>,
    contextSearchAndFilterMenu: (@Composable () -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(
            TangleDesignSystem.spacing.space8,
        ),
    ) {
        ContextMetadataRow(identitySections)
        // The safe call skips the slot when the caller passes a null menu, so only the metadata
        // row is drawn.
        contextSearchAndFilterMenu?.invoke()
    }
}

/**
 * Forwards each parameter to ContextBarTopRowContent under that function's own parameter names;
 * sync is enabled unless isSyncEnabled is false.
 */
@Composable
private fun ContextBarTopRow(
    model: ContextIdentityModel,
    onBackClick: (() -> Unit)? = null,
    onPrimaryAction: () -> Unit,
    contextTitle: String,
    searchPlaceholder: String,
    onSearchChange: (String) -> Unit,
    onSortSelected: (String) -> Unit,
    onFilterSelected: (String) -> Unit,
    isFilterActive: Boolean,
    activeFilterCount: Int,
    onFilterClick: () -> Unit,
    searchFocusRequester: FocusRequester,
    onSyncClick: () -> Unit,
    visualization: LibraryVisualization,
    onVisualizationChange: (LibraryVisualization) -> Unit,
    isSyncEnabled: Boolean = true,
) {
    val spacing = TangleDesignSystem.spacing

    // The content is composed inside BoxWithConstraints's scope, which fills the available width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        ContextBarTopRowContent(
            primaryText = contextTitle,
            secondaryText = searchPlaceholder,
            onSearchChange = onSearchChange,
            onFilterChange = onFilterSelected,
            onSortChange = onSortSelected,
            isCompact = isFilterActive,
            count = activeFilterCount,
            onSearchClick = onFilterClick,
            focusRequester = searchFocusRequester,
            onClearClick = onSyncClick,
            visualization = visualization,
            onVisualizationChange = onVisualizationChange,
            isEnabled = isSyncEnabled,
        )
    }
}
