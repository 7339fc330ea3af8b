package com.velnoro.p3.api.capture

/**
 * A track that the search for a captured track found on one platform (a source type name such as
 * "Spotify"), with how well it matches ([score]).
 */
data class CapturePlatformSearchCandidate(
    val platform: String,
    val idAtSource: String,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val url: String? = null,
    val artworkUrl: String? = null,
    val score: Double = 0.0,
)
