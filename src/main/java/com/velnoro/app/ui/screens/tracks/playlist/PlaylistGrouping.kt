package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag

internal object PlaylistGrouping {
    /**
     * Groups order-capable playlists by source and sorts the groups by source.
     */
    fun groupBySource(playlistTags: List<Tag>): Map<Source, List<Tag>> {
        // Playlists without order capability are dropped. The groups are sorted by their source
        // description, and associate keeps that order.
        return playlistTags.asSequence()
            .filter { it.capabilities.hasOrder }
            .groupBy { it.source.source }
            .entries
            .sortedBy { SourceTypes.describeSource(it.key) }
            .associate { it.key to it.value }
    }
}
