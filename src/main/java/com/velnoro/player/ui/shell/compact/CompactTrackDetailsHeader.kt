package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * Header for the expanded track details: title, artist and summary text
 * plus their search tap targets.
 */
@Immutable
data class CompactTrackDetailsHeader(
    val title: String,
    val artist: String,
    val summary: String,
    /** Track-title search link; null when the title is not tappable. */
    val titleSearch: CompactSearchLink?,
    /** Per-artist search-query links. Empty means a plain non-tap text row. */
    val artistLinks: List<CompactSearchLink>,
    /** True when the target can be played directly. */
    val canPlay: Boolean,
)
