package com.velnoro.p3.ui.components.tagdetails

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2

object TagLinkChecks {
    /**
     * Shared helper for checking if a track has links for a specific tag (association or playlist).
     */
    fun hasLinkedTracks(track: Track2, tag: Tag): Boolean {
        // Ordered tags are playlists and are matched by source and playlist id, not by association
        // key.
        if (tag.capabilities.hasOrder) {
            val tagSource = tag.source.source
            val playlistId = tag.source.id
            return track.playlistPositions().any { entry ->
                entry.playlistTagSource == tagSource &&
                        entry.playlistTagId == playlistId &&
                        entry.positions.any { it.trackIdAtSource.isNotBlank() }
            }
        }

        // A missing association key counts as no links, and blank ids never count.
        val associations = track.associations()[tag.associationKey].orEmpty()
        return associations.any { it.isNotBlank() }
    }
}
