/*
 * Declares the flows a filter screen can collect for candidate values: artists and albums as
 * entities for the whole library, and genres, album titles, track titles and track colours scoped
 * by a facet id. The companion holds a private implementation in which every flow emits an empty
 * list.
 */
package com.velnoro.p3.domain.filtering

import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.domain.core.TrackColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Observable source of the artist, album, genre, track and colour values
 * that could be filter values.
 */
interface LibraryFilterSource {

    fun observeArtists(): Flow<List<ArtistEntity>>

    fun observeAlbums(): Flow<List<AlbumEntity>>

    fun observeGenres(facetId: Int): Flow<List<GenreEntity>>

    fun observeAlbumTitles(facetId: Int): Flow<List<String>>

    fun observeTrackTitles(facetId: Int): Flow<List<String>>

    /** Track colours for a facet. */
    fun observeTrackColors(facetId: Int): Flow<List<TrackColor>>

    companion object {
        private val EMPTY: LibraryFilterSource = object : LibraryFilterSource {
            // flowOf emits its single empty list and then completes, so a collector gets exactly
            // one emission and never any later updates.
            override fun observeArtists(): Flow<List<ArtistEntity>> = flowOf(emptyList())
            override fun observeAlbums(): Flow<List<AlbumEntity>> = flowOf(emptyList())
            override fun observeGenres(facetId: Int): Flow<List<GenreEntity>> = flowOf(emptyList())
            override fun observeAlbumTitles(facetId: Int): Flow<List<String>> = flowOf(emptyList())
            override fun observeTrackTitles(facetId: Int): Flow<List<String>> = flowOf(emptyList())
            override fun observeTrackColors(facetId: Int): Flow<List<TrackColor>> = flowOf(emptyList())
        }
    }
}
