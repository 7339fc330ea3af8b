package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback

/**
 * UI model for one platform search result.
 */
@Immutable
data class SearchResultPlatformUiModel(
    val key: String,
    val kind: SourceKind,
    val label: String,
    val isHiRes: Boolean,
    val playback: SourcePlayback,
)
