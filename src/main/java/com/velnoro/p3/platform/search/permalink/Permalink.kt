package com.velnoro.p3.platform.search.permalink

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.tangle.platform.PlatformSearchService

/** A link to one track on a service: the service and the track's id there. */
data class Permalink(val url: String, val sourceType: SourceType, val id: String)

/** The track a link stands for: what to search for instead of the link. */
data class ResolvedPermalink(val query: String, val metadata: TrackMetadata)

/** Reads track links of the services that can be searched. */
object PermalinkLookup {
    private val patterns = listOf(
        SourceType.Spotify to Regex("https?://open\\.spotify\\.com/(?:intl-[a-z]+/)?track/([0-9A-Za-z]+)"),
        SourceType.YouTube to Regex("https?://(?:music\\.|www\\.)?youtube\\.com/watch\\?(?:.*&)?v=([\\w-]+)"),
        SourceType.YouTube to Regex("https?://youtu\\.be/([\\w-]+)"),
        SourceType.Tidal to Regex("https?://(?:listen\\.)?tidal\\.com/(?:browse/)?track/(\\d+)"),
        SourceType.Discogs to Regex("https?://(?:www\\.)?discogs\\.com/(?:[^/]+/)?release/(\\d+)"),
    )

    /** The track link that [query] is; null when it is none. */
    fun parse(query: String): Permalink? {
        val text = query.trim()
        return patterns.firstNotNullOfOrNull { (type, regex) ->
            regex.find(text)?.takeIf { it.range.first == 0 }?.let { Permalink(text, type, it.groupValues[1]) }
        }
    }
}

/** Asks a link's service what track it is. */
class PermalinkResolver(private val platforms: PlatformSearchService) {
    /** The track that the link [query] stands for; null for no link, or one its service doesn't know. */
    suspend fun resolve(query: String): ResolvedPermalink? {
        val link = PermalinkLookup.parse(query) ?: return null
        val info = platforms.lookup(link.sourceType, link.id)?.info ?: return null
        val title = info.title ?: return null
        val metadata = TrackMetadata(title, listOfNotNull(info.artist), info.album, info.durationSeconds, albumCoverUrl = info.artworkUrl)
        return ResolvedPermalink((metadata.artists + title).joinToString(" "), metadata)
    }
}
