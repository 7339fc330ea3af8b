package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * UI model for one library search result row.
 */
@Immutable
data class SearchLibraryRowUiModel(
    val trackId: String,
    val title: String,
    val artist: String,
    val sourceKinds: List<SourceKind>,
    val hasArt: Boolean,
    val canPlay: Boolean,
    val isPlaying: Boolean,
    val isLoading: Boolean,
)
