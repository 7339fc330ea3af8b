package com.velnoro.p3.ui.screens.preview

import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.platform.spotify.models.SpotifyValidator
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.library.SourceTypeMapper
import com.velnoro.app.ui.shell.library.openActionLabel

/** The preview's sources and keys of search results and their matches. */
object SearchMatchSources {
    /**
     * Scalar value of the platform-specific track identifier inside a [SearchMatch].
     * Used to build a [cacheKey] when the result has no usable [SearchResult.id].
     */
    fun matchValue(match: SearchMatch): String? = when (match) {
        is SearchMatch.SpotifyMatch -> match.id
        is SearchMatch.TidalMatch -> match.id
        is SearchMatch.YouTubeMatch -> match.videoId
        is SearchMatch.AppleMusicMatch -> match.result.trackId?.toString()
        is SearchMatch.SoundcloudMatch -> match.id.takeIf { it != 0L }?.toString()
        is SearchMatch.BandcampMatch -> match.details?.id?.takeIf { it != 0L }?.toString() ?: match.url.takeIf { it.isNotBlank() }
        is SearchMatch.DiscogsMatch -> match.url
        is SearchMatch.OpenSubsonicMatch -> match.id
    }

    /**
     * Picks the first source that can be built from the result's matches, tried in
     * [priority] order; null when none of them yields a source.
     */
    fun bestSource(result: SearchResult): TrackSource? {
        // Discogs has no priority, so it is dropped here and never becomes a source. Equal priorities
        // cannot occur, since each match type has its own value.
        val candidates = result.matches.values
            .mapNotNull { it.priority()?.let { p -> p to it } }
            .sortedBy { it.first }
        // A match whose toSource() returns null, such as a rejected Spotify id or a YouTube match
        // without a videoId, is skipped and the next priority is tried.
        for ((_, match) in candidates) {
            val source = toSource(match)
            if (source != null) return source
        }
        return null
    }

    // Lower values are tried first; null means the match is never used as a source.
    private fun SearchMatch.priority(): Int? = when (this) {
        is SearchMatch.OpenSubsonicMatch -> 0
        is SearchMatch.SpotifyMatch -> 1
        is SearchMatch.TidalMatch -> 2
        is SearchMatch.SoundcloudMatch -> 3
        is SearchMatch.YouTubeMatch -> 4
        is SearchMatch.AppleMusicMatch -> 5
        is SearchMatch.BandcampMatch -> 6
        is SearchMatch.DiscogsMatch -> null
    }

    /**
     * Returns null when the platform id is unusable: a Spotify id the validator rejects, a null
     * YouTube videoId, or a null Apple Music trackId.
     */
    fun toSource(match: SearchMatch): TrackSource? = with(match) { when (this) {
        is SearchMatch.SpotifyMatch -> id.takeIf { !SpotifyValidator.isRejected(it) }?.let { TrackSource.SpotifySource(it) }
        is SearchMatch.TidalMatch -> TrackSource.TidalSource(id)
        is SearchMatch.SoundcloudMatch -> TrackSource.SoundcloudSource(url)
        is SearchMatch.YouTubeMatch -> videoId?.let { TrackSource.YouTubeMusicSource(it) }
        is SearchMatch.AppleMusicMatch -> result.trackId?.let { TrackSource.AppleMusicSource(it.toString()) }
        is SearchMatch.BandcampMatch -> TrackSource.ExternalSource(url, "Bandcamp")
        is SearchMatch.DiscogsMatch -> TrackSource.ExternalSource(url, "Discogs")
        is SearchMatch.OpenSubsonicMatch -> TrackSource.MusicServerSource(source.id, id, source.host)
    } }

    /**
     * Builds one action per [SourceKind] from the result's matches, sorted by source type name.
     *
     * An action is only enabled when [MatchArtworks.artworkUrl] finds something for its match;
     * clicking it passes that [SearchMatch] to [onClick]. If several matches map to the same
     * [SourceKind], the first enabled action wins, otherwise the first one.
     */
    fun buildCards(
        result: SearchResult,
        onClick: (SearchMatch) -> Unit,
    ): Map<SourceKind, TangleTableSourceAction> {
        // Sorting by type name first makes the choice within a duplicate kind deterministic, because
        // groupBy keeps the order of its input.
        val typedCards = result.matches.entries
            .sortedBy { it.key.name }
            .map { (sourceType, match) ->
                val enabled = MatchArtworks.artworkUrl(match) != null
                // Several source types may map to the same kind; they are merged below.
                SourceTypeMapper.kindOfType(sourceType) to
                    TangleTableSourceAction(
                        label = if (enabled) openActionLabel(sourceType) else null,
                        onClick = if (enabled) ({ onClick(match) }) else null,
                    )
            }
        // groupBy never yields an empty list, so actions.first() cannot throw.
        return typedCards
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, actions) ->
                actions.firstOrNull { it.onClick != null } ?: actions.first()
            }
    }

    /**
     * Stable key for a result: its trackId when not blank, else the source types
     * (sorted by name) with their matched values.
     */
    fun cacheKey(result: SearchResult): String {
        // The "tid:" and "ids:" prefixes keep a trackId key from colliding with a key built from
        // matches.
        result.id?.takeIf { it.isNotBlank() }?.let { return "tid:$it" }
        // For example, Spotify "abc" plus an unresolved YouTube match gives
        // "ids:SPOTIFY:abc|YOUTUBE:?" if those are the type names. With no matches the key is just
        // "ids:".
        return "ids:" + result.matches.entries.sortedBy { it.key.name }
            .joinToString("|") { (type, match) -> "${type.name}:${matchValue(match) ?: "?"}" }
    }
}
