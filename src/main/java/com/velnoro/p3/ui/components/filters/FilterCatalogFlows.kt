/*
 * Turns each catalog stream from a LibraryFilterSource into a StateFlow that starts as an empty
 * list, all shared through one background scope. Every property is built at construction, but
 * upstream collection runs only while something collects the StateFlow.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.domain.core.TrackColor
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class FilterCatalogFlows(
    source: LibraryFilterSource
) {
    /**
     * SupervisorJob keeps a failure in one shared flow from cancelling the others, and the work
     * runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val artists: StateFlow<List<ArtistEntity>> = source.observeArtists()
        .toStateFlow(emptyList())
    val albums: StateFlow<List<AlbumEntity>> = source.observeAlbums()
        .toStateFlow(emptyList())
    val genres: StateFlow<List<GenreEntity>> = source.observeGenres(500)
        .toStateFlow(emptyList())
    val comments: StateFlow<List<String>> = source.observeAlbumTitles(500)
        .toStateFlow(emptyList())
    val labels: StateFlow<List<String>> = source.observeTrackTitles(500)
        .toStateFlow(emptyList())
    val trackColors: StateFlow<List<TrackColor>> = source.observeTrackColors(500)
        .toStateFlow(emptyList())

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief gap between collectors does not restart collection, and the last value
     * stays cached.
     */
    private fun <T> Flow<T>.toStateFlow(initial: T): StateFlow<T> =
        stateIn(scope, SharingStarted.WhileSubscribed(5000), initial)
}
