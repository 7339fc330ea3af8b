package com.velnoro.p3.platform.matchcache

/** What is known of a track to search for it elsewhere. */
data class TrackMetadata(
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val durationSeconds: Int? = null,
    /** ISO date, such as 2021-04-30. */
    val releaseDate: String? = null,
    val albumCoverUrl: String? = null,
)
