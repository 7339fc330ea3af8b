package com.velnoro.p3.domain.merge

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink

/** One copy of a combined track, as its own track. */
object TrackInfoMerger {
    /** [track] with only [link]'s sources. */
    fun merge(track: Track2, link: TrackLink): Track2 = track.copy(sources = link.sources, links = listOf(link))
}
