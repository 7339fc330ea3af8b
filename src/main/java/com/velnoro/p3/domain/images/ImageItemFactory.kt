package com.velnoro.p3.domain.images

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink

/** The cover to show for a track: the one a given copy or source has, else the track's own. */
object ImageItemFactory {
    fun create(track: Track2): ImageItem? = track.image ?: track.sources.firstNotNullOfOrNull { track.coverFor(it) }

    fun create(track: Track2, link: TrackLink?): ImageItem? =
        link?.sources?.firstNotNullOfOrNull { track.coverFor(it) } ?: create(track)

    fun create(track: Track2, source: Source): ImageItem? =
        track.sources.filter { it.source == source }.firstNotNullOfOrNull { track.coverFor(it) } ?: create(track)

    fun fromTrack(track: Track2): ImageItem? = create(track)

    fun fromLink(track: Track2, link: TrackLink): ImageItem? = create(track, link)

    fun forTrack(track: Track2): ImageItem? = create(track)

    fun itemFor(track: Track2): ImageItem? = create(track)
}
