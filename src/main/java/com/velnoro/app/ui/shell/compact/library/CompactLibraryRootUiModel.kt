/*
 * Holds the compact library root screen state: a loading flag, four optional tiles, three row
 * lists and an optional hidden row, all empty, null or false by default.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable

@Immutable
data class CompactLibraryRootUiModel(
    val loading: Boolean = false,
    val allTracks: CompactLibraryTileUiModel? = null,
    val allPlaylists: CompactLibraryTileUiModel? = null,
    val inbox: CompactLibraryTileUiModel? = null,
    val captured: CompactLibraryTileUiModel? = null,
    val pinned: List<CompactLibraryRowUiModel> = emptyList(),
    val sources: List<CompactLibraryRowUiModel> = emptyList(),
    val savedFilters: List<CompactLibraryRowUiModel> = emptyList(),
    val hidden: CompactLibraryRowUiModel? = null,
)
