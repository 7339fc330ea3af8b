package com.velnoro.p3.domain.sound

import com.velnoro.p3.domain.core.Track2

/** A track that sounds like the one asked about. */
data class SimilarTrack(
    val track: Track2,
    /** It shares no list or artist with the track asked about. */
    val isUnexpected: Boolean = false,
)
