package com.velnoro.p3.domain.section

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink

/** The child rows of a combined track: one per linked copy. */
data class TrackSectionPage(val items: List<Item>) {
    data class Item(val link: TrackLink, val track: Track2)
}
