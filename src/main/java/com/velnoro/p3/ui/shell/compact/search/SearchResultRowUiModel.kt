package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Rows are keyed by resultKey, which should stay unique within a result list. Subtitle example: album
 * "Blue", year "1971" gives "Blue · 1971"; both missing gives an empty string.
 */
@Immutable
data class SearchResultRowUiModel(
    val resultKey: String,
    val title: String,
    val artist: String,
    val album: String,
    val year: String,
    val artUrl: String?,
    val sourceKinds: List<SourceKind>,
    val canPlay: Boolean,
    val isPlaying: Boolean,
    val playerPlatforms: List<SearchResultPlatformUiModel>,
    val hasLoadingPlatform: Boolean,
) {
    // Album and year joined by a dot; an em dash or blank album is treated as missing.
    val subtitle: String
        get() = listOfNotNull(
            album.takeIf { it != "—" && it.isNotBlank() },
            year.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
}
