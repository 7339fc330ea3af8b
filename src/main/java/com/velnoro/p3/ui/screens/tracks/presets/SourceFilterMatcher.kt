/*
 * Decides whether a saved filter is one of the automatic per-source filters, by checking that its
 * payload is exactly one source row for a single known SourceType and that its name matches the
 * label derived from that type.
 */
package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.FilterRowFields
import com.velnoro.p3.domain.filtering.FilterSurface
import com.velnoro.p3.domain.filtering.SavedFilter

fun isSourceLabelFilter(filter: SavedFilter): Boolean {
    if (filter.isDraft) return false
    val payload = filter.payload ?: return false
    if (payload.surface != FilterSurface.Tracks) return false
    if (payload.advancedRows.isNotEmpty()) return false
    // Exactly one plain row is required, so a filter with zero rows or with two rows is rejected.
    val row = payload.rows.singleOrNull() ?: return false
    if (FilterRowFields.keyOf(row) != "source") return false
    val sourceType =
        FilterRowFields
            .valuesOf(row)
            .mapNotNull { runCatching { SourceType.valueOf(it) }.getOrNull() }
            .singleOrNull() ?: return false
    // Every Rekordbox variant shares the label "Rekordbox tracks". The listed streaming and
    // physical types use their displayName followed by " tracks", and any other type never
    // matches.
    val expectedName =
        when (sourceType) {
            SourceType.Rekordbox,
            SourceType.RekordboxFile,
            SourceType.RekordboxSoundcloud,
            SourceType.RekordboxTidal,
            SourceType.RekordboxBeatport,
            SourceType.RekordboxBeatsource,
            -> "Rekordbox tracks"
            SourceType.Soundcloud,
            SourceType.Spotify,
            SourceType.Tidal,
            SourceType.YouTube,
            SourceType.Bandcamp,
            SourceType.Discogs,
            SourceType.AppleMusic,
            SourceType.Vinyl,
            -> "${sourceType.displayName} tracks"
            else -> return false
        }
    // The name must match exactly, so a renamed source filter is not treated as a source label.
    return filter.name == expectedName
}
