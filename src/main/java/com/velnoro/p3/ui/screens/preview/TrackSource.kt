/*
 * Models where a preview's audio comes from as a closed set of cases, each exposing platformName
 * for display: server cases show their host, external links carry a caller-given name, provider
 * cases use a fixed label, and NoSource stands for a preview with nothing to play.
 */
package com.velnoro.p3.ui.screens.preview

/**
 * The playable source for a preview, together with the display name of its platform.
 */
sealed interface TrackSource {
    /**
     * Points at one song on a music server by source id and song id; the server's host also serves
     * as its platform name.
     */
    data class MusicServerSource(
        val sourceId: Long,
        val songId: String,
        val host: String,
    ) : TrackSource {
        override val platformName: String = host
    }

    /**
     * Unlike the provider cases, the platform name here comes from the caller.
     */
    data class ExternalSource(
        val url: String,
        override val platformName: String,
    ) : TrackSource

    // ── Per-platform provider sources ─────────────────────────────────────────

    data class SpotifySource(val trackId: String) : TrackSource {
        override val platformName: String = "Spotify"
    }

    data class TidalSource(val trackId: String) : TrackSource {
        override val platformName: String = "Tidal"
    }

    data class SoundcloudSource(val trackUrl: String) : TrackSource {
        override val platformName: String = "Soundcloud"
    }

    data class YouTubeMusicSource(val videoId: String) : TrackSource {
        override val platformName: String = "YouTube Music"
    }

    data class AppleMusicSource(val trackId: String) : TrackSource {
        override val platformName: String = "Apple Music"
    }

    data object NoSource : TrackSource {
        private const val EMPTY_NAME = ""
        override val platformName: String = EMPTY_NAME
    }

    // Display name of the source's platform.
    val platformName: String
}
