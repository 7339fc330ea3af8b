package com.velnoro.tangle.platform

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType

/** What a music service says of a track its search found. */
data class MatchInfo(
    val title: String?,
    val artist: String?,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val artworkUrl: String? = null,
)

/**
 * A track that a music service's search found: the service's own id of it (one shape per service)
 * and what the service says of it ([info]).
 */
sealed class SearchMatch {
    abstract val info: MatchInfo?
    abstract val sourceType: SourceType

    data class SpotifyMatch(val id: String, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.Spotify
    }

    data class TidalMatch(val id: String, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.Tidal
    }

    data class YouTubeMatch(val videoId: String?, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.YouTube
    }

    /** [result] is the song as the iTunes store's search answers it. */
    data class AppleMusicMatch(val result: AppleMusicSong, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.AppleMusic
    }

    data class SoundcloudMatch(val id: Long, val url: String, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.Soundcloud
    }

    /**
     * A track page on Bandcamp. Bandcamp's search gives the page only; its stream and cover
     * ([details]) come from the page itself (PlatformSearchService.enrich).
     */
    data class BandcampMatch(val url: String, val details: BandcampTrack? = null, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.Bandcamp
    }

    data class DiscogsMatch(val url: String, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.Discogs
    }

    /** A song on one of the user's music servers ([source]). */
    data class OpenSubsonicMatch(val source: Source.OpenSubsonic, val id: String, override val info: MatchInfo? = null) : SearchMatch() {
        override val sourceType get() = SourceType.OpenSubsonic
    }
}

data class AppleMusicSong(val trackId: Long?, val trackViewUrl: String?)

/** What a Bandcamp track page adds to its search match. */
data class BandcampTrack(
    val id: Long,
    val title: String? = null,
    val artist: String? = null,
    val artworkUrl: String? = null,
    val streamingUrl: String? = null,
)

/** The name of the match's service; a music server's host. */
val SearchMatch.sourceLabel: String
    get() = (this as? SearchMatch.OpenSubsonicMatch)?.source?.host ?: sourceType.displayName

/** Whether one of [sources] is the match's service (for a music server, the same server). */
fun SearchMatch.isAlreadyOn(sources: List<Source>): Boolean =
    sources.any { it.type == sourceType && (this !is SearchMatch.OpenSubsonicMatch || it.id == source.id) }
