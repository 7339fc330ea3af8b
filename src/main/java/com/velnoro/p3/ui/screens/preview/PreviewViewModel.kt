/*
 * Tracks which track source is being previewed from universal search results and hands the actual
 * playback to a TrackMatchHandler. The current source is published through a StateFlow, and
 * NoSource means nothing is previewing. Search, clearing and saving go to the wrapped
 * UniversalSearchViewModel. Bandcamp matches always go through one helper, so their state holds
 * the match URL. Several calls reset the state, but only clearPreview also flushes the handler.
 */
package com.velnoro.p3.ui.screens.preview

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.player.ui.components.EmbeddedPlaybackState
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PreviewViewModel(
    private val player: UniversalSearchViewModel,
    private val analytics: AnalyticsTracker,
    private val matchPlayback: TrackMatchHandler,
) {
    private val mutableState = MutableStateFlow<TrackSource>(TrackSource.NoSource)
    val state: StateFlow<TrackSource> = mutableState.asStateFlow()
    val playerState: StateFlow<SearchState>
        get() = player.state

    fun playPreview(query: String) {
        player.search(metadata = TrackMetadata(), query = query)
    }

    fun togglePreview(result: SearchResult) {
        val source = SearchMatchSources.bestSource(result)
        // Selecting the source that is already previewing stops the preview.
        if (source != null && mutableState.value == source) {
            clearPreview()
            return
        }
        // The safe cast yields null when the result has no Bandcamp entry or when that entry is
        // not a BandcampMatch.
        val bandcamp = result.matches[SourceType.BANDCAMP] as? SearchMatch.BandcampMatch
        // An external Bandcamp source is routed through playBandcamp, so the state is built from
        // the match URL rather than taken from bestSource.
        if (source is TrackSource.ExternalSource && source.platformName == "Bandcamp" && bandcamp != null) {
            playBandcamp(bandcamp)
        } else if (source != null) {
            mutableState.value = source
            // This recomputes the best source and plays the first match entry whose converted
            // source equals it. If no entry matches, the state is still set and analytics still
            // fires, but nothing is handed to the handler.
            SearchMatchSources.bestSource(result)?.let { best ->
                result.matches.entries.firstOrNull { SearchMatchSources.toSource(it.value) == best }?.value?.let { match ->
                    matchPlayback.handleSearchResult(
                        match = match,
                        title = result.metadata.title ?: "",
                        artists = result.metadata.artists,
                        artworkPath = result.metadata.albumCoverUrl,
                    )
                }
            }
            analytics.track("universal_search.preview.started", mapOf("platform" to source.platformName))
        } else if (bandcamp != null) {
            playBandcamp(bandcamp)
        }
    }

    fun clearPreview() {
        mutableState.value = TrackSource.NoSource
        matchPlayback.flush()
    }

    /**
     * Unlike clearPreview, this leaves the handler's playback untouched and only clears the
     * published source.
     */
    fun resetState() {
        mutableState.value = TrackSource.NoSource
    }

    fun onPlaybackStateChanged(state: EmbeddedPlaybackState) {
        // Only Paused and Ended clear the source, so the preview shows as active in any other
        // playback state.
        if (state == EmbeddedPlaybackState.Paused || state == EmbeddedPlaybackState.Ended) {
            mutableState.value = TrackSource.NoSource
        }
    }

    fun playMatch(match: SearchMatch) {
        matchPlayback.handleMatch(match)
    }

    fun onMatchClicked(match: SearchMatch) {
        if (match is SearchMatch.BandcampMatch) {
            playBandcamp(match)
            return
        }
        // A non-Bandcamp match that toSource cannot map is dropped silently, with no state change,
        // no playback and no analytics.
        SearchMatchSources.toSource(match)?.let { source ->
            mutableState.value = source
            matchPlayback.handleSearchResult(
                match = match,
                title = match.info?.title ?: "",
                artists = listOfNotNull(match.info?.artist),
                artworkPath = MatchArtworks.artworkUrl(match),
            )
            // The platform label here is the enum name, while playBandcamp records the literal
            // "Bandcamp".
            analytics.track("universal_search.preview.match_clicked", mapOf("platform" to match.sourceType.name))
        }
    }

    private fun playBandcamp(match: SearchMatch.BandcampMatch) {
        mutableState.value = TrackSource.ExternalSource(match.url, "Bandcamp")
        matchPlayback.handleMatch(match)
        analytics.track("universal_search.preview.match_clicked", mapOf("platform" to "Bandcamp"))
    }

    fun stopPlayback() {
        // This clears the search results and the source but does not flush the match handler.
        player.clearSearch()
        mutableState.value = TrackSource.NoSource
    }

    fun saveSearchResult(
        result: SearchResult,
        source: Source? = null,
        onSaved: (Long) -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        // The result, source and callbacks are forwarded unchanged. By default both callbacks do
        // nothing.
        player.saveResult(result, source, onSaved, onDone)
    }
}
