package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * UI model for one library search result row.
 */
@Immutable
internal data class SearchLibraryRowUiModel(
    val key: String,
    val title: String,
    val artist: String,
    val sources: List<SourceKind>,
    val hasArtwork: Boolean,
    val isPlayable: Boolean,
    val isPlaying: Boolean,
    val isLoading: Boolean,
)
