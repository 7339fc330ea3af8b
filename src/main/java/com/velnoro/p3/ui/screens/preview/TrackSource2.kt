package com.velnoro.p3.ui.screens.preview

/**
 * The playable source for a preview, together with the display name of its platform.
 */
sealed interface TrackSource2 {
    data class MusicServer(
        val sourceId: Long,
        val songId: String,
        val host: String,
    ) : TrackSource2 {
        /**
         * The host stands in as the platform name, so two servers on different hosts show
         * different names.
         */
        override val platformName: String = host
    }

    /**
     * The caller supplies the platform name, since a bare URL does not fix one.
     */
    data class External(
        val url: String,
        override val platformName: String,
    ) : TrackSource2

    // ── Per-platform provider sources ─────────────────────────────────────────

    data class Spotify(val trackId: String) : TrackSource2 {
        override val platformName: String = "Spotify"
    }

    data class Tidal(val trackId: String) : TrackSource2 {
        override val platformName: String = "Tidal"
    }

    data class Soundcloud(val trackUrl: String) : TrackSource2 {
        override val platformName: String = "Soundcloud"
    }

    data class YouTube(val videoId: String) : TrackSource2 {
        override val platformName: String = "YouTube Music"
    }

    data class AppleMusic(val trackId: String) : TrackSource2 {
        override val platformName: String = "Apple Music"
    }

    /**
     * Name is the empty string, so callers showing platformName should handle a blank value.
     */
    data object None : TrackSource2 {
        private const val EMPTY_NAME = ""
        override val platformName: String = EMPTY_NAME
    }

    // Display name of the source's platform.
    val platformName: String
}
