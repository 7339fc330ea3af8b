package com.velnoro.mobilestreaming.playback.remote

/** One player document and the base URL it is loaded under. */
data class RemotePlayerPage(
    /** The packaged asset path to serve. */
    val resourcePath: String,
    /** The base URL, carrying the session and source id as query parameters. */
    val baseUrl: String,
)
