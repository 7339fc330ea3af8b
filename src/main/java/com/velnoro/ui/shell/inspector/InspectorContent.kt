/*
 * Describes, as a closed set of immutable variants, what the inspector can show for a scope,
 * source, list, filter, library, track or workspace, each variant carrying its own display strings
 * and stats.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Being sealed, a when over this type can cover all seven variants without an else branch.
 */
sealed interface InspectorContent {
    data class Scope(
        val icon: ImageVector,
        val title: String,
        val subtitle: String,
        val stats: kotlin.collections.List<InspectorStat>,
    ) : InspectorContent

    data class Source(
        val source: SourceKind,
        val name: String,
        val stats: kotlin.collections.List<InspectorStat>,
        val authErrorSecondaryText: String,
    ) : InspectorContent

    /**
     * Because this nested class is named List, fields inside the interface write
     * kotlin.collections.List to mean the standard list type.
     */
    data class List(
        val source: SourceKind,
        val name: String,
        val typeLabel: String,
        val stats: kotlin.collections.List<InspectorStat>,
        val disclaimer: InspectorIdentityListDisclaimer?,
        val renameDisabledReason: String?,
    ) : InspectorContent

    /**
     * badgeLabel defaults to the text Saved filter, and its nullable type lets a caller pass null
     * instead.
     */
    data class Filter(
        val icon: ImageVector,
        val name: String,
        val stats: kotlin.collections.List<InspectorStat>,
        val badgeLabel: String? = "Saved filter",
    ) : InspectorContent

    data class Library(
        val stats: kotlin.collections.List<InspectorStat>,
    ) : InspectorContent

    /**
     * Only artwork, title, artist, albumYear, stats and metadata are required; the playback flags
     * default to false, bpm to null, the click handler to a no-op and both link lists to empty.
     */
    data class Track(
        val artwork: ImageItem?,
        val title: String,
        val artist: String,
        val albumYear: String,
        val stats: kotlin.collections.List<InspectorStat>,
        val metadata: kotlin.collections.List<InspectorMetaRow>,
        val canPlay: Boolean = false,
        val isPlaybackOpen: Boolean = false,
        val isPlaying: Boolean = false,
        val isLocallyVerifiedPlaying: Boolean = false,
        val bpm: Int? = null,
        val onPlaybackClick: () -> Unit = {},
        val artistLinks: kotlin.collections.List<InspectorSearchLink> = emptyList(),
        val albumLinks: kotlin.collections.List<InspectorSearchLink> = emptyList(),
    ) : InspectorContent

    data class Workspace(
        val title: String,
    ) : InspectorContent
}
