package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter

/**
 * Catalog-level metadata and preference state.
 *
 * Bundles saved filters, tags, source information, pending context changes and source display state.
 */
data class TracksCatalogMetaState(
    val savedFilters: List<SavedFilter> = emptyList(),
    val allTags: List<Tag> = emptyList(),
    val sourceInfos: List<SourceInfo> = emptyList(),
    val contextPendingChanges: ContextPendingChanges = ContextPendingChanges(),
    val contextBadgeAvailability: ContextBadgeAvailability? = null,
    val hasAnyTracksInDb: Boolean? = null,
    val filterSourceNames: List<String> = emptyList(),
    val canCreatePlaylists: Boolean = false,
    /** Source names that are currently expanded. */
    val expandedSourceNames: Set<String> = emptySet(),
)
