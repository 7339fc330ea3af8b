/*
 * Models one track result in two forms: a search hit tied to a single platform, or a platform
 * candidate found for a capture. Both forms give a key, an optional track source and a platform
 * label, and each is computed on every access from the wrapped data. A SearchHit comes either from
 * a full SearchResult narrowed to one platform or from a single SearchMatch. In the second case
 * the query text fills in missing metadata.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.search.SearchResult

sealed interface TrackHit {
    val key: String
    val trackSource: TrackSource?
    val platformLabel: String

    data class SearchHit(
        val result: SearchResult,
        val platform: SourceType,
    ) : TrackHit {
        private val match: SearchMatch?
            get() = result.matches[platform]

        override val key: String
            get() = "${platform.name}:${match?.let(SearchMatchSources::matchValue)}"
        override val trackSource: TrackSource?
            get() = match?.let(MatchArtworks::trackSourceOf)
        override val platformLabel: String
            get() = platform.displayName

        companion object {
            fun fromSearchResult(result: SearchResult, type: SourceType): SearchHit? =
                result.matches[type]?.let { SearchHit(result.copy(matches = mapOf(type to it)), type) }

            fun fromSearchMatch(
                match: SearchMatch,
                queryTitle: String,
                queryArtists: List<String>,
            ): SearchHit {
                val info = match.info
                val metadata = TrackMetadata(
                    title = info?.title?.takeIf(String::isNotBlank) ?: queryTitle,
                    artists = info?.artist?.takeIf(String::isNotBlank)?.let { listOf(it) } ?: queryArtists,
                    album = info?.album,
                    durationSeconds = info?.durationSeconds,
                )
                val result = SearchResult(
                    null,
                    metadata,
                    mapOf(match.sourceType to match),
                    1.0,
                )
                return SearchHit(result, match.sourceType)
            }
        }
    }

    data class CaptureHit(val captureId: String, val candidate: CapturePlatformSearchCandidate) : TrackHit {
        override val key: String
            get() = "capture:$captureId:${candidate.platform}:${candidate.idAtSource}"
        override val trackSource: TrackSource?
            get() = MatchArtworks.matchOf(candidate)?.let(MatchArtworks::trackSourceOf)
        override val platformLabel: String
            get() = CaptureRowMapper.resolveSourceLabel(candidate.platform)
    }
}
