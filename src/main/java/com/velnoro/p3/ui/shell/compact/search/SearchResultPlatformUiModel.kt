package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback

/**
 * UI model for one platform search result.
 */
@Immutable
internal data class SearchResultPlatformUiModel(
    val id: String,
    val source: SourceKind,
    val label: String,
    val canPlay: Boolean,
    val playback: SourcePlayback,
)
