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
            .sortedBy { describeSource(it.key) }
            .associate { it.key to it.value }
    }
}

/** The ordered lists among these, grouped by source (see [PlaylistGrouping.groupBySource]). */
fun List<Tag>.groupBySource(): Map<Source, List<Tag>> = PlaylistGrouping.groupBySource(this)
